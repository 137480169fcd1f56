package com.melnevo.ide.commons.findings.services;

import com.melnevo.ide.commons.findings.IdeFinding;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.plugin.IPluginService;

import java.util.List;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Caches the findings fetched by the findings fetch tasks per remote resource and content hash. A null content hash
 * stands for the content of the remote resource as it is on the server.
 */
public interface IFetchFindingsTaskCache extends IPluginService {

	/** Returns the cached findings for the given resource and hash, if present. */
	Optional<? extends List<IdeFinding>> getFindings(RemoteResourceReference remoteResource,
			@Nullable String contentHash);

	/** Removes a finding from the findings cached for the given resource and hash. */
	void removeFinding(RemoteResourceReference remoteResource, @Nullable String contentHash, IdeFinding finding);

	/** Removes the given finding from every cached version of the given resource. */
	void removeFinding(RemoteResourceReference remoteResource, IdeFinding finding);

	/** Stores the findings for the given resource and hash. */
	void updateFindings(RemoteResourceReference remoteResource, @Nullable String contentHash,
			List<IdeFinding> findings);

	/** Invalidates the findings stored for a given resource and hash. */
	void invalidate(RemoteResourceReference remoteResource, @Nullable String contentHash);

	/** Invalidates all stored findings. */
	void invalidateAll();
}
