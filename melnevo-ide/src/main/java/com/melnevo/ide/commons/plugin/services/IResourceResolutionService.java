package com.melnevo.ide.commons.plugin.services;

import com.melnevo.ide.commons.model.IIDEProject;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.plugin.IPluginService;

import java.util.Optional;

/**
 * Service for resolving {@link ResourceReference}s to their contents in the host (IDE or file system).
 */
public interface IResourceResolutionService extends IPluginService {

	/**
	 * Returns the IDE project that contains the given resource. Hosts without a model of IDE projects (e.g. the
	 * command-line program) have no such project.
	 */
	default Optional<IIDEProject> getContainingProject(ResourceReference reference) {
		return Optional.empty();
	}

	/**
	 * Returns the text contents of the given resource, or empty if the resource does not exist or cannot be read.
	 *
	 * @throws UnsupportedTypeException if the resource is not a text file in a supported encoding.
	 */
	Optional<String> readContents(ResourceReference reference) throws UnsupportedTypeException;

	/** Returns the size of the given file in bytes, or {@code -1} if it is not a file that can be resolved. */
	long determineSize(ResourceReference reference);
}
