/*
 * Stand-in for the IntelliJ Platform class com.intellij.ide.AutoScrollToSourceOptionProvider, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.ide;

/** Keeps whether a view navigates on single click. */
public interface AutoScrollToSourceOptionProvider {

	/** Whether on. */
	boolean isAutoScrollMode();

	/** Sets on or off. */
	void setAutoScrollMode(boolean state);
}
