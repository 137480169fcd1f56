package com.melnevo.ide.commons.mappings.exceptions;

import com.melnevo.ide.commons.model.VcsResourceReference;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Thrown when no mapping to a resource on a Melnevo server can be found for a local resource, e.g. because the
 * resource has no local path or reading its configuration failed.
 */
public class NoMappingFoundException extends MappingExceptionBase {

	private static final long serialVersionUID = 1L;

	/** Creates the exception for the given resource. */
	public NoMappingFoundException(VcsResourceReference resource) {
		this(resource, null);
	}

	/** Creates the exception for the given resource, caused by the given exception. */
	public NoMappingFoundException(VcsResourceReference resource, @Nullable Throwable cause) {
		super(resource, "Could not map the local path '" + resource.getResource().toDisplayString()
				+ "' to a resource on the Melnevo server.", cause);
	}
}
