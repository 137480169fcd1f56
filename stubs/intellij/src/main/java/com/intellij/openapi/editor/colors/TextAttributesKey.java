/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.editor.colors.TextAttributesKey, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.editor.colors;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/** A named text style of the colour scheme. */
public final class TextAttributesKey {

	private final String externalName;

	private TextAttributesKey(String externalName) {
		this.externalName = externalName;
	}

	/** Creates the key of that name. */
	public static @NotNull TextAttributesKey createTextAttributesKey(@NotNull String externalName) {
		return new TextAttributesKey(Objects.requireNonNull(externalName));
	}

	/** The name. */
	public @NotNull String getExternalName() {
		return externalName;
	}
}
