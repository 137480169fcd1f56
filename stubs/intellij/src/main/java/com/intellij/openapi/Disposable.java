/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.Disposable, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi;

/** Something that releases resources when disposed; see {@link com.intellij.openapi.util.Disposer}. */
@FunctionalInterface
public interface Disposable {

	/** Releases the resources. */
	void dispose();
}
