package com.melnevo.ide.commons.servers.services;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.melnevo.ide.commons.servers.MelnevoServerCredentials;
import com.melnevo.ide.commons.util.net.UriUtils;

import java.net.URI;
import java.util.Map;
import java.util.Optional;

/**
 * Wraps an {@link IMelnevoServerManager} so that reads are served from an in-memory snapshot instead of querying
 * the delegate on every invocation.
 * <p>
 * The cache is invalidated by every mutation that goes through this wrapper, so callers can count on
 * read-after-write consistency. Mutations that bypass this wrapper are not detected.
 */
public class CachingMelnevoServerManager implements IMelnevoServerManager {

	private final IMelnevoServerManager delegate;

	/**
	 * Snapshot of {@link #delegate}'s persisted state, or {@code null} to signal "not built yet".
	 * Reads lazily build the snapshot on first access; mutations clear it.
	 */
	private ImmutableMap<URI, MelnevoServerCredentials> currentSnapshot = null;

	public CachingMelnevoServerManager(IMelnevoServerManager delegate) {
		this.delegate = delegate;
	}

	@Override
	public ImmutableSet<URI> getAllServerUrls() {
		return ImmutableSet.copyOf(getCache().keySet());
	}

	@Override
	public Optional<MelnevoServerCredentials> getCredentials(URI serverUrl) {
		return getCache().entrySet().stream()
				.filter(entry -> UriUtils.equalsIgnoringTrailingSlash(entry.getKey(), serverUrl)).map(Map.Entry::getValue)
				.findFirst();
	}

	@Override
	public boolean storeCredentials(MelnevoServerCredentials serverCredentials) {
		boolean persisted = delegate.storeCredentials(serverCredentials);
		// Cleared even when the delegate reports failure, so the next read rebuilds from the
		// delegate.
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
		// Not cached; the delegate is asked on every call.
		return delegate.isServerEnabled(serverUrl);
	}

	/**
	 * Synchronized so that concurrent first reads build the snapshot only once.
	 */
	private synchronized Map<URI, MelnevoServerCredentials> getCache() {
		if (currentSnapshot == null) {
			currentSnapshot = buildSnapshot();
		}
		return currentSnapshot;
	}

	private ImmutableMap<URI, MelnevoServerCredentials> buildSnapshot() {
		ImmutableMap.Builder<URI, MelnevoServerCredentials> builder = ImmutableMap.builder();
		for (URI serverUrl : delegate.getAllServerUrls()) {
			// URLs without credentials are left out, so getAllServerUrls lists only servers that
			// have credentials.
			delegate.getCredentials(serverUrl).ifPresent(credentials -> builder.put(serverUrl, credentials));
		}
		return builder.build();
	}
}
