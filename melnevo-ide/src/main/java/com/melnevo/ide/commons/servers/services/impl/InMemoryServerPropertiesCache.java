/*
 * Keeps the file-count limits and the file-size limits in two separate concurrent maps keyed by
 * server URL. Each getter reads only its own map and returns empty until the matching setter has
 * run for that URL.
 */
package com.melnevo.ide.commons.servers.services.impl;

import com.melnevo.ide.commons.servers.services.IServerPropertiesCache;

import java.net.URI;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An {@link IServerPropertiesCache} that keeps the properties in memory for the lifetime of the plugin.
 */
public class InMemoryServerPropertiesCache implements IServerPropertiesCache {

	private final Map<URI, Integer> maxPreCommitFileCounts = new ConcurrentHashMap<>();

	private final Map<URI, Integer> maxPreCommitFileSizes = new ConcurrentHashMap<>();

	@Override
	public Optional<Integer> getMaxPreCommitFileCount(URI serverUrl) {
		return Optional.ofNullable(maxPreCommitFileCounts.get(serverUrl));
	}

	@Override
	public void setMaxPreCommitFileCount(URI serverUrl, int maxPreCommitFileCount) {
		// A later call for the same URL replaces the earlier limit, and a null URL throws because
		// ConcurrentHashMap rejects null keys.
		maxPreCommitFileCounts.put(serverUrl, maxPreCommitFileCount);
	}

	@Override
	public Optional<Integer> getMaxPreCommitFileSize(URI serverUrl) {
		return Optional.ofNullable(maxPreCommitFileSizes.get(serverUrl));
	}

	@Override
	public void setMaxPreCommitFileSize(URI serverUrl, int maxPreCommitFileSize) {
		maxPreCommitFileSizes.put(serverUrl, maxPreCommitFileSize);
	}
}
