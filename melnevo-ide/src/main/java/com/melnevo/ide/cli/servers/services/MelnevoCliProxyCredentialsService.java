package com.melnevo.ide.cli.servers.services;

import com.melnevo.ide.commons.servers.ProxyCredentials;
import com.melnevo.ide.commons.servers.services.IProxyCredentialsService;

import java.net.URI;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;

/** Uses the proxy given on the command line, if any, for every Melnevo server. */
public class MelnevoCliProxyCredentialsService implements IProxyCredentialsService {

	private final @Nullable ProxyCredentials proxyCredentials;

	/** Creates the service; {@code null} means that all servers are connected to directly. */
	public MelnevoCliProxyCredentialsService(@Nullable ProxyCredentials proxyCredentials) {
		this.proxyCredentials = proxyCredentials;
	}

	@Override
	public Optional<ProxyCredentials> getCredentials(URI serverUrl) {
		return Optional.ofNullable(proxyCredentials);
	}
}
