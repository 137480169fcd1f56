package com.melnevo.ide.commons.servers.services;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.melnevo.ide.commons.servers.AuthenticationInfo;
import com.melnevo.ide.commons.util.UriUtils;

import java.net.URI;
import java.util.Map;
import java.util.Optional;

/**
 * {@link IMelnevoServerManager} decorator that caches stored credentials and
 * server urls using a {@link URI} based immutable map.
 * <p>
 * The cache is populated lazily on the first call of any of the reading
 * methods and discarded when storing or removing credentials, so that it is
 * rebuilt on the next read.
 */
public class CachingMelnevoServerManager implements IMelnevoServerManager {

	private final IMelnevoServerManager delegate;
	private ImmutableMap<URI, AuthenticationInfo> currentSnapshot = null;

	public CachingMelnevoServerManager(IMelnevoServerManager delegate) {
		this.delegate = delegate;
	}

	@Override
	public ImmutableSet<URI> getAllServerUrls() {
		return ImmutableSet.copyOf(getCache().keySet());
	}

	@Override
	public Optional<AuthenticationInfo> getAuthenticationInfo(URI serverUrl) {
		return getCache().entrySet().stream()
				.filter(entry -> UriUtils.equalsIgnoringTrailingSlash(entry.getKey(), serverUrl))
				.map(Map.Entry::getValue).findFirst();
	}

	@Override
	public boolean storeCredentials(URI serverUrl, AuthenticationInfo authenticationInfo) {
		boolean persisted = delegate.storeCredentials(serverUrl, authenticationInfo);
		// Dropped even when the delegate reports nothing persisted, so the next read reloads from
		// the delegate.
		synchronized (this) {
			currentSnapshot = null;
		}
		return persisted;
	}

	@Override
	public boolean removeCredentials(URI serverUrl) {
		boolean persisted = delegate.removeCredentials(serverUrl);
		synchronized (this) {
			currentSnapshot = null;
		}
		return persisted;
	}

	@Override
	public boolean isServerEnabled(URI serverUrl) {
		return delegate.isServerEnabled(serverUrl);
	}

	/**
	 * Synchronized so concurrent first reads build only one snapshot.
	 */
	private synchronized Map<URI, AuthenticationInfo> getCache() {
		if (currentSnapshot == null) {
			currentSnapshot = buildSnapshot();
		}
		return currentSnapshot;
	}

	private ImmutableMap<URI, AuthenticationInfo> buildSnapshot() {
		ImmutableMap.Builder<URI, AuthenticationInfo> builder = ImmutableMap.builder();
		for (URI serverUrl : delegate.getAllServerUrls()) {
			// Servers without authentication info are skipped, so getAllServerUrls only reports
			// urls that have credentials. Keys come from a set, so the builder never sees a
			// duplicate.
			delegate.getAuthenticationInfo(serverUrl).ifPresent(info -> builder.put(serverUrl, info));
		}
		return builder.build();
	}

}
