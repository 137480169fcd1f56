/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.progress.ProcessCanceledException, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.progress;

/** Thrown when the running task was cancelled. */
public class ProcessCanceledException extends RuntimeException {

	private static final long serialVersionUID = 1L;
}
