package com.melnevo.ide.commons.vcs;

import java.io.IOException;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Thrown when accessing a VCS checkout fails.
 */
public class CheckoutException extends IOException {

	private static final long serialVersionUID = 1L;

	/** Creates the exception with the given message. */
	public CheckoutException(String message) {
		super(message);
	}

	/** Creates the exception with the given message and cause. */
	public CheckoutException(String message, @Nullable Throwable cause) {
		super(message, cause);
	}

	/** Creates the exception with the given cause. */
	public CheckoutException(Throwable cause) {
		super(cause);
	}
}
