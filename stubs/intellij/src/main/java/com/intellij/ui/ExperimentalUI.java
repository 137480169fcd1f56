/*
 * Stand-in for the IntelliJ Platform class com.intellij.ui.ExperimentalUI, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.ui;

/** Whether the new UI is on (looked up by reflection in the plugin). */
public final class ExperimentalUI {

	private ExperimentalUI() {
	}

	/** Whether the new UI is on. */
	public static boolean isNewUI() {
		return NewUI.isEnabled();
	}
}
