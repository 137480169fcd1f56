package com.melnevo.ide.commons.plugin.tasks;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Thrown by a task when the values it works on (e.g. the user's selection or settings) do not allow it to complete. The
 * message is meant to be shown to the user.
 */
public class FaultyValuesException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Creates the exception with the given user-facing message. */
	public FaultyValuesException(String message) {
		super(message);
	}

	/** Creates the exception with the given user-facing message and cause. */
	public FaultyValuesException(String message, @Nullable Throwable cause) {
		super(message, cause);
	}
}
