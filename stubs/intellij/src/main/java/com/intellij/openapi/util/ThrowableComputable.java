/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.util.ThrowableComputable, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.util;

/** Computes a value and may throw. */
@FunctionalInterface
public interface ThrowableComputable<T, E extends Throwable> {

	/** Computes the value. */
	T compute() throws E;
}
