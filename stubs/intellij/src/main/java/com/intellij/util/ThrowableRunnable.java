/*
 * Stand-in for the IntelliJ Platform class com.intellij.util.ThrowableRunnable, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.util;

/** Runs code and may throw. */
@FunctionalInterface
public interface ThrowableRunnable<E extends Throwable> {

	/** Runs the code. */
	void run() throws E;
}
