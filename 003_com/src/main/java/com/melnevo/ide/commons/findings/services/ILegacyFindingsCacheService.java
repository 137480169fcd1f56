package com.melnevo.ide.commons.findings.services;

import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.plugin.IPluginService;

import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;

/** Caches the {@link Finding}s of local resources per branch, as used by the legacy findings tasks. */
public interface ILegacyFindingsCacheService extends IPluginService {

	/** Returns the cached findings of the resource on the branch, or {@code null} if none are cached. */
	@Nullable
	List<Finding> getFindings(String branch, ResourceReference resource);

	/** Replaces the cached findings of the resource on the branch. */
	void updateFindings(String branch, ResourceReference resource, List<Finding> findings);

	/** Removes a single finding from the cached findings of the resource on the branch. */
	void removeFinding(String branch, ResourceReference resource, Finding finding);
}
