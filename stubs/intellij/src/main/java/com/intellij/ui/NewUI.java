/*
 * Stand-in for the IntelliJ Platform class com.intellij.ui.NewUI, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.ui;

/** Whether the new UI is on; the stand-in reads the system property "ide.experimental.ui". */
public final class NewUI {

	private NewUI() {
	}

	/** Whether the new UI is on. */
	public static boolean isEnabled() {
		return Boolean.getBoolean("ide.experimental.ui");
	}
}
