/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.editor.colors.ColorKey, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.editor.colors;

import java.awt.Color;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A named colour of the colour scheme, with a default. */
public final class ColorKey {

	private static final Map<String, ColorKey> KEYS = new ConcurrentHashMap<>();

	private final String externalName;
	private final @Nullable Color defaultColor;

	private ColorKey(String externalName, @Nullable Color defaultColor) {
		this.externalName = externalName;
		this.defaultColor = defaultColor;
	}

	/** Creates the key of that name with a default colour. */
	public static @NotNull ColorKey createColorKey(@NotNull String externalName, @Nullable Color defaultColor) {
		return KEYS.computeIfAbsent(Objects.requireNonNull(externalName), name -> new ColorKey(name, defaultColor));
	}

	/** The name. */
	public @NotNull String getExternalName() {
		return externalName;
	}

	/** The default colour. */
	public @Nullable Color getDefaultColor() {
		return defaultColor;
	}

	@Override
	public String toString() {
		return externalName;
	}
}
