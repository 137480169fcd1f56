/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.project.PossiblyDumbAware, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.project;

/** Something that may or may not run while indices are built. */
public interface PossiblyDumbAware {

	/** Whether it may run while indices are built. */
	default boolean isDumbAware() {
		return this instanceof DumbAware;
	}
}
