/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.vfs.VfsUtil, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.vfs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;

/** Helpers for virtual files. */
public class VfsUtil {

	/** Reads the file's text as UTF-8. */
	public static @NotNull String loadText(@NotNull VirtualFile file) throws IOException {
		return new String(file.contentsToByteArray(), StandardCharsets.UTF_8);
	}
}
