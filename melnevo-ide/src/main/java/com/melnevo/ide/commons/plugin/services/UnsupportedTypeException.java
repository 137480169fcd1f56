package com.melnevo.ide.commons.plugin.services;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Thrown when the contents of a resource cannot be read, because its type (e.g. its character encoding) is not
 * supported.
 */
public class UnsupportedTypeException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Creates the exception with the given message. */
	public UnsupportedTypeException(String message) {
		super(message);
	}

	/** Creates the exception with the given message and cause. */
	public UnsupportedTypeException(String message, @Nullable Throwable cause) {
		super(message, cause);
	}
}
