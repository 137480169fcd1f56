/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.editor.colors.EditorColorsManager, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.editor.colors;

import org.jetbrains.annotations.NotNull;

/** Gives the current colour scheme. */
public class EditorColorsManager {

	private static final EditorColorsManager INSTANCE = new EditorColorsManager();

	private final EditorColorsScheme scheme = new EditorColorsScheme();

	/** The manager. */
	public static EditorColorsManager getInstance() {
		return INSTANCE;
	}

	/** The scheme of the current theme. */
	public @NotNull EditorColorsScheme getSchemeForCurrentUITheme() {
		return scheme;
	}
}
