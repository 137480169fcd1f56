/*
 * Wraps another credentials manager so that lookups never come back empty: server and
 * authentication queries go to the primary first, and only when it yields nothing are credentials
 * built from the username and access key given at construction.
 */
package com.melnevo.ide.cli.servers.services;

import com.melnevo.ide.commons.servers.AuthenticationInfo;
import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.ide.commons.servers.services.IServerCredentialsManager;

import java.net.URI;
import java.util.Objects;
import java.util.Optional;

/**
 * An {@link IServerCredentialsManager} which acts as a wrapper around another server credentials manager that
 * returns fallback credentials if no credentials for the given server URL are stored.
 */
public class FallbackServerCredentialsManager implements IServerCredentialsManager {

	private final IServerCredentialsManager primary;
	private final String fallbackUsername;
	private final String fallbackAccessKey;

	public FallbackServerCredentialsManager(IServerCredentialsManager primary, String fallbackUsername,
											String fallbackAccessKey) {
		// Null arguments fail here with NullPointerException, so the fallback lookups can always
		// build credentials.
		this.primary = Objects.requireNonNull(primary);
		this.fallbackUsername = Objects.requireNonNull(fallbackUsername);
		this.fallbackAccessKey = Objects.requireNonNull(fallbackAccessKey);
	}

	@Override
	public Optional<NamedServerDetails> getServer(URI serverUrl) {
		// The supplier runs only when the primary result is empty, and it binds the fallback
		// credentials to the requested URL.
		return primary.getServer(serverUrl)
				.or(() -> createFallbackCredentials().map(it -> it.asNamedServerDetails(serverUrl)));
	}

	@Override
	public Optional<AuthenticationInfo> getAuthenticationInfo(URI url) {
		return primary.getAuthenticationInfo(url)
				.or(this::createFallbackCredentials);
	}

	private Optional<AuthenticationInfo> createFallbackCredentials() {
		// Each call builds a new instance rather than caching one.
		return Optional.of(new AuthenticationInfo(fallbackUsername, fallbackAccessKey, false));
	}
}
