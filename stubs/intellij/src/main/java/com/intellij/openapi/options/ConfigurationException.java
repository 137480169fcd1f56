/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.options.ConfigurationException, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.options;

/** Thrown when settings cannot be applied. */
public class ConfigurationException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Creates the exception. */
	public ConfigurationException(String message) {
		super(message);
	}
}
