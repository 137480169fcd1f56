/*
 * Stand-in for the IntelliJ Platform class com.intellij.ui.AnActionButtonRunnable, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.ui;

/** What a {@link ToolbarDecorator} button does. */
@FunctionalInterface
public interface AnActionButtonRunnable {

	/** Runs for the button. */
	void run(AnActionButton button);
}
