package com.melnevo.ide.cli.mappings.services;

import com.melnevo.ide.commons.model.RemoteResourceReference;

import java.net.URI;

import org.checkerframework.checker.nullness.qual.Nullable;

/** Specifies how to adjust resource mappings so that they point to something else than what would naturally be chosen. */
public record ResourceMappingOverrides(@Nullable URI serverUrl, @Nullable String projectId,
									   @Nullable String projectBranch) {

	public static ResourceMappingOverrides empty() {
		return new ResourceMappingOverrides(null, null, null);
	}

	/**
	 * True only when all three components are null. In that case applyTo returns its argument
	 * unchanged.
	 */
	public boolean isEmpty() {
		return serverUrl == null && projectId == null && projectBranch == null;
	}

	/** Apply the overrides to the given remote resource. */
	public RemoteResourceReference applyTo(RemoteResourceReference remoteResource) {
		// Applied in the order server, project, branch. Each null component leaves its part of the
		// reference untouched.
		RemoteResourceReference result = remoteResource;
		if (serverUrl != null) {
			result = result.withNewServerUrl(serverUrl);
		}
		if (projectId != null) {
			result = result.withNewMelnevoProject(projectId);
		}
		if (projectBranch != null) {
			result = result.withNewBranch(projectBranch);
		}
		return result;
	}

}
