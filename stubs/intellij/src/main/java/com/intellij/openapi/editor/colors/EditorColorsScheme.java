/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.editor.colors.EditorColorsScheme, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.editor.colors;

import java.awt.Color;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A colour scheme; keys without a colour of their own give their default. */
public class EditorColorsScheme {

	private final Map<ColorKey, Color> colors = new ConcurrentHashMap<>();

	/** The colour of the key. */
	public @Nullable Color getColor(@NotNull ColorKey key) {
		Color color = colors.get(key);
		return color != null ? color : key.getDefaultColor();
	}

	/** Sets the colour of the key. */
	public void setColor(@NotNull ColorKey key, @NotNull Color color) {
		colors.put(key, color);
	}
}
