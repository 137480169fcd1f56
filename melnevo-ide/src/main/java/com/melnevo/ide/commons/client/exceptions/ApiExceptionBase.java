package com.melnevo.ide.commons.client.exceptions;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Base class of the exceptions for requests that reached the Melnevo server but that the server answered with an
 * API-specific error, e.g. an unknown project or branch. Unlike {@link NetworkExceptionBase}, these do not change the
 * state of the server connection.
 */
public abstract class ApiExceptionBase extends Exception {

	private static final long serialVersionUID = 1L;

	/** Constructs a new exception with the given detail message. */
	public ApiExceptionBase(String message) {
		super(message);
	}

	/** Constructs a new exception with the given detail message and cause. */
	public ApiExceptionBase(String message, @Nullable Throwable cause) {
		super(message, cause);
	}
}
