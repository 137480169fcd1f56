/*
 * Stand-in for the IntelliJ Platform class com.intellij.util.IncorrectOperationException, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.util;

/** Thrown when an operation is not possible. */
public class IncorrectOperationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/** Creates the exception. */
	public IncorrectOperationException(String message) {
		super(message);
	}
}
