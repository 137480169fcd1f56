/*
 * Stand-in for the IntelliJ Platform class com.intellij.pom.Navigatable, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.pom;

/** Something that can be navigated to. */
public interface Navigatable {

	/** Navigates; requestFocus moves the focus there too. */
	void navigate(boolean requestFocus);

	/** Whether navigation is possible. */
	default boolean canNavigate() {
		return true;
	}

	/** Whether navigation to source is possible. */
	default boolean canNavigateToSource() {
		return canNavigate();
	}
}
