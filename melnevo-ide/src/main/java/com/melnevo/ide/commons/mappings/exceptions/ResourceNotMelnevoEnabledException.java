package com.melnevo.ide.commons.mappings.exceptions;

import com.melnevo.ide.commons.model.VcsResourceReference;

/**
 * Thrown when a local resource is not Melnevo-enabled, i.e. there is no {@code .melnevo.toml} file in its path
 * hierarchy.
 */
public class ResourceNotMelnevoEnabledException extends MappingExceptionBase {

	private static final long serialVersionUID = 1L;

	/** Creates the exception for the given resource. */
	public ResourceNotMelnevoEnabledException(VcsResourceReference resource) {
		super(resource, "No .melnevo.toml configuration file found in the path hierarchy of '"
				+ resource.getResource().toDisplayString() + "'.", null);
	}
}
