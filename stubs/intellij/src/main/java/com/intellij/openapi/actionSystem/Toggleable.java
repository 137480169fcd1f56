/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.actionSystem.Toggleable, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.util.Key;

/** Helpers for the selected state of toggles, kept as a presentation client property. */
public interface Toggleable {

	/** The client property holding the selected state. */
	Key<Boolean> SELECTED_KEY = Key.create("selected");

	/** Stores the selected state. */
	static void setSelected(Presentation presentation, boolean selected) {
		presentation.putClientProperty(SELECTED_KEY, selected);
	}

	/** Reads the selected state. */
	static boolean isSelected(Presentation presentation) {
		return Boolean.TRUE.equals(presentation.getClientProperty(SELECTED_KEY));
	}
}
