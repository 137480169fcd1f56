package com.melnevo.ide.commons.findings.services;

import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.plugin.IPluginService;

import java.util.List;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Provides cache capabilities specifically for multiple {@link com.melnevo.ide.commons.findings.FetchFindingsTask}s
 * interacting with one another.
 */
public interface IFetchFindingsTaskCache extends IPluginService {

	/** Returns the cached findings for the given resource and hash, if present. */
	Optional<? extends List<Finding>> getFindings(String branch, ResourceReference resource,
			@Nullable String contentHash);

	/**
	 * Removes a finding related to the supplied resource and contentHash from the task cache.
	 */
	void removeFinding(String branch, ResourceReference resource, @Nullable String contentHash,
			Finding finding);

	/** Removes the supplied finding for all versions of the given resource. */
	void removeFinding(String branch, ResourceReference resource, Finding finding);

	/** Updates the findings for the given resource and hash. */
	void updateFindings(String branch, ResourceReference resource,
			@Nullable String contentHash, List<Finding> findings);

	/** Invalidates the stored state for a given resource and hash. */
	void invalidate(ResourceReference resource, String branch, @Nullable String contentHash);

	/** Invalidates all states. */
	void invalidateAll();
}
