package com.melnevo.ide.commons.mappings;

import com.melnevo.ide.commons.model.ResourceReference;

import java.net.URI;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.uniformpath.RelativeUniformPath;

/**
 * Interface to unify handling of the old 1.0 {@link IDEProjectSettings} and newer resource mappings.
 */
public interface ILegacyResourceMapping {

	/**
	 * Returns the configured server name to use.
	 */
	@Nullable String getMelnevoServer();

	/**
	 * Returns the configured project name to use.
	 */
	@Nullable String getMelnevoProject();

	/**
	 * Returns true if Melnevo is enabled.
	 */
	boolean isMelnevoEnabled();

	/**
	 * Maps the given file in the given project to a remote resource in Melnevo.
	 */
	ResourceMappingResult map(URI serverUrl, ResourceReference projectRoot,
			RelativeUniformPath projectRelativePath);
}
