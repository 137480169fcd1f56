/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.util.io.FileUtil, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.util.io;

import java.io.File;

import org.jetbrains.annotations.NotNull;

/** File helpers. */
public class FileUtil {

	/** Replaces the user home at the start of the path by "~". */
	public static @NotNull String getLocationRelativeToUserHome(@NotNull String path) {
		String home = System.getProperty("user.home");
		if (home == null || home.isEmpty()) {
			return path;
		}
		String normalizedHome = home.replace(File.separatorChar, '/');
		String normalizedPath = path.replace(File.separatorChar, '/');
		if (normalizedPath.equals(normalizedHome)) {
			return "~";
		}
		if (normalizedPath.startsWith(normalizedHome + "/")) {
			return "~" + path.substring(home.length());
		}
		return path;
	}
}
