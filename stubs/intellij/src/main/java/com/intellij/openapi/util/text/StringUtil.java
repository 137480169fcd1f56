/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.util.text.StringUtil, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.util.text;

import org.jetbrains.annotations.NotNull;

/** String helpers. */
public class StringUtil {

	/** Removes the suffix if the text ends with it. */
	public static @NotNull String trimEnd(@NotNull String s, @NotNull String suffix) {
		return s.endsWith(suffix) ? s.substring(0, s.length() - suffix.length()) : s;
	}
}
