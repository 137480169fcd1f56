/*
 * Wraps another server manager so that a credentials lookup always yields a result: stored
 * credentials come from the primary manager, and when it has none, credentials are built from
 * fixed fallback settings for the requested URL. Storing and removing credentials go straight to
 * the primary manager, so the fallback values are never persisted. Every server counts as enabled,
 * and listing or toggling servers is not supported.
 */
package com.melnevo.ide.cli.servers.services;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.melnevo.ide.commons.servers.MelnevoServerCredentials;
import com.melnevo.ide.commons.servers.services.IMelnevoServerManager;

import java.net.URI;
import java.util.Objects;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Proxies another {@link IMelnevoServerManager} and creates credentials for the provided server with the passed
 * credential settings if there are no stored credentials.
 */
public class FallbackCredentialsMelnevoServerManager implements IMelnevoServerManager {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Source of stored credentials and target of every store and remove call.
	 */
	private final IMelnevoServerManager primary;

	private final String fallbackUsername;

	private final @Nullable String fallbackAccessKey;

	private final @Nullable String fallbackCredentialHelper;

	private final boolean fallbackTrustAllCertificates;

	public FallbackCredentialsMelnevoServerManager(IMelnevoServerManager primary, String fallbackUsername,
			@Nullable String fallbackAccessKey, @Nullable String fallbackCredentialHelper,
			boolean fallbackTrustAllCertificates) {
		// At least one of access key and credential helper must be given; both may be set.
		Preconditions.checkArgument(fallbackAccessKey != null || fallbackCredentialHelper != null,
				"The fallback credentials need an access key or a credential helper");
		this.primary = Objects.requireNonNull(primary);
		this.fallbackUsername = Objects.requireNonNull(fallbackUsername);
		this.fallbackAccessKey = fallbackAccessKey;
		this.fallbackCredentialHelper = fallbackCredentialHelper;
		this.fallbackTrustAllCertificates = fallbackTrustAllCertificates;
	}

	@Override
	public Optional<MelnevoServerCredentials> getCredentials(URI serverUrl) {
		LOGGER.traceEntry(null, serverUrl);
		// The supplier passed to Optional.or runs only when the primary result is empty, so
		// fallback credentials are built lazily and the returned Optional is never empty.
		Optional<MelnevoServerCredentials> credentials = primary.getCredentials(serverUrl)
				.or(() -> createFallbackCredentials(serverUrl));
		return LOGGER.traceExit(credentials);
	}

	@Override
	public boolean isServerEnabled(URI serverUrl) {
		LOGGER.traceEntry(null, serverUrl);
		// Reports true for any URL, since fallback credentials can be made for every server.
		return LOGGER.traceExit(true);
	}

	public ImmutableSet<URI> getAllServerUrls() {
		LOGGER.traceEntry();
		// Fallback credentials cover any URL, so there is no finite set to return.
		throw LOGGER.throwing(new UnsupportedOperationException(
				"The fallback server manager can be used for any server, so no collection of URLs can be specified"));
	}

	public boolean enableServer(URI serverUrl, boolean enabled) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean storeCredentials(MelnevoServerCredentials serverCredentials) {
		LOGGER.traceEntry(null, serverCredentials);
		boolean persisted = primary.storeCredentials(serverCredentials);
		return LOGGER.traceExit(persisted);
	}

	@Override
	public boolean removeCredentials(URI serverUrl) {
		LOGGER.traceEntry(null, serverUrl);
		boolean persisted = primary.removeCredentials(serverUrl);
		return LOGGER.traceExit(persisted);
	}

	private Optional<MelnevoServerCredentials> createFallbackCredentials(URI serverUrl) {
		// Builds a new object on each call, combining the requested URL with the shared fallback
		// settings.
		return Optional.of(new MelnevoServerCredentials(serverUrl, fallbackUsername, fallbackAccessKey,
				fallbackCredentialHelper, fallbackTrustAllCertificates));
	}

}
