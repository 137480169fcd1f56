package com.melnevo.ide.commons.servers.services.impl;

import com.melnevo.ide.commons.servers.AuthenticationInfo;
import com.melnevo.ide.commons.servers.services.IMelnevoServerManager;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * A simple implementation of {@link IMelnevoServerManager} that only stores all credentials in memory. This can be
 * used by implementations that need to manage their authentication infos themselves.
 */
public class InMemoryMelnevoServerManager implements IMelnevoServerManager {

	private final Map<URI, AuthenticationInfo> servers = new HashMap<>();

	@Override
	public Collection<URI> getAllServerUrls() {
		// Live key view: later store and remove calls show up in it.
		return servers.keySet();
	}

	@Override
	public Optional<AuthenticationInfo> getAuthenticationInfo(URI url) {
		return Optional.ofNullable(servers.get(url));
	}

	@Override
	public boolean storeCredentials(URI url, AuthenticationInfo authenticationInfo) {
		// Replaces any entry for the same URL and always reports success.
		servers.put(url, authenticationInfo);
		return true;
	}

	@Override
	public boolean removeServer(URI url) {
		// Removing an unknown URL changes nothing and still returns true.
		servers.remove(url);
		return true;
	}
}
