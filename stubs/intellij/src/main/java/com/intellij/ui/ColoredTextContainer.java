/*
 * Stand-in for the IntelliJ Platform class com.intellij.ui.ColoredTextContainer, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.ui;

import org.jetbrains.annotations.NotNull;

/** Takes styled text fragments. */
public interface ColoredTextContainer {

	/** Adds a fragment. */
	void append(@NotNull String fragment, @NotNull SimpleTextAttributes attributes);
}
