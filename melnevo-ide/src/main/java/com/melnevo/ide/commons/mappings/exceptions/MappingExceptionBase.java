package com.melnevo.ide.commons.mappings.exceptions;

import com.melnevo.ide.commons.model.VcsResourceReference;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Base class of the exceptions thrown when a local resource cannot be mapped to a resource on a Melnevo server.
 */
public abstract class MappingExceptionBase extends Exception {

	private static final long serialVersionUID = 1L;

	/** The resource that could not be mapped. */
	private final VcsResourceReference resource;

	/**
	 * Creates the exception.
	 *
	 * @param resource the resource that could not be mapped.
	 * @param message  the detail message.
	 * @param cause    the cause, if any.
	 */
	protected MappingExceptionBase(VcsResourceReference resource, String message, @Nullable Throwable cause) {
		super(message, cause);
		this.resource = Objects.requireNonNull(resource);
	}

	/** Returns the resource that could not be mapped. */
	public VcsResourceReference getResource() {
		return resource;
	}
}
