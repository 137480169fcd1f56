/*
 * Wraps another server manager and serves reads from a lazily built immutable map of URL to
 * authentication info. Reads go through the synchronized getCache, which builds the map from the
 * delegate on first use. Writes go to the delegate and then drop the map, so the next read
 * rebuilds it.
 */
package com.melnevo.ide.commons.servers.services;

import com.google.common.collect.ImmutableMap;
import com.melnevo.ide.commons.servers.AuthenticationInfo;

import java.net.URI;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;

/**
 * Caching implementation of an {@link IMelnevoServerManager}.
 */
public class CachingMelnevoServerManager implements IMelnevoServerManager {

	private ImmutableMap<URI, AuthenticationInfo> currentSnapshot = null;

	private final IMelnevoServerManager delegate;

	public CachingMelnevoServerManager(IMelnevoServerManager delegate) {
		this.delegate = delegate;
	}

	@Override
	public Collection<URI> getAllServerUrls() {
		return getCache().keySet();
	}

	@Override
	public Optional<AuthenticationInfo> getAuthenticationInfo(URI url) {
		return Optional.ofNullable(getCache().get(url));
	}

	@Override
	public boolean hasServers() {
		return !getCache().isEmpty();
	}

	@Override
	public boolean storeCredentials(URI url, AuthenticationInfo authenticationInfo) {
		boolean persisted = delegate.storeCredentials(url, authenticationInfo);
		// Clearing after the delegate write means that a snapshot built concurrently from
		// pre-write data is discarded too.
		synchronized (this) { currentSnapshot = null; }
		return persisted;
	}

	@Override
	public boolean removeServer(URI url) {
		boolean persisted = delegate.removeServer(url);
		synchronized (this) { currentSnapshot = null; }
		return persisted;
	}

	private synchronized Map<URI, AuthenticationInfo> getCache() {
		if (currentSnapshot == null) {
			currentSnapshot = buildSnapshot();
		}
		return currentSnapshot;
	}

	private ImmutableMap<URI, AuthenticationInfo> buildSnapshot() {
		ImmutableMap.Builder<URI, AuthenticationInfo> builder = ImmutableMap.builder();
		// URLs whose delegate lookup is empty are left out, so they are also missing from
		// getAllServerUrls and hasServers.
		for (URI url : delegate.getAllServerUrls()) {
			delegate.getAuthenticationInfo(url).ifPresent(info -> builder.put(url, info));
		}
		return builder.build();
	}
}
