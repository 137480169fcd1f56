package com.melnevo.ide.commons.servers.services.impl;

import com.melnevo.ide.commons.servers.ProxyCredentials;
import com.melnevo.ide.commons.servers.services.IProxyCredentialsService;

import java.net.URI;
import java.util.Optional;

/** Connects to every Melnevo server directly, without a proxy. */
public class NoProxyCredentialsService implements IProxyCredentialsService {

	/** Returns empty for every server: no proxy is used. */
	@Override
	public Optional<ProxyCredentials> getCredentials(URI serverUrl) {
		return Optional.empty();
	}
}
