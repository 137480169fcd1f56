/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.vfs.VirtualFile, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.vfs;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A file or folder in a virtual file system. */
public abstract class VirtualFile {

	/** The file system. */
	public abstract @NotNull VirtualFileSystem getFileSystem();

	/** The name. */
	public abstract @NotNull String getName();

	/** The path, with forward slashes. */
	public abstract @NotNull String getPath();

	/** The URL: protocol "://" path. */
	public @NotNull String getUrl() {
		return getFileSystem().getProtocol() + "://" + getPath();
	}

	/** The parent folder, or null for a root. */
	public abstract @Nullable VirtualFile getParent();

	/** Whether a folder. */
	public abstract boolean isDirectory();

	/** Whether the file still exists. */
	public abstract boolean isValid();

	/** The length in bytes. */
	public abstract long getLength();

	/** The content. */
	public abstract byte @NotNull [] contentsToByteArray() throws java.io.IOException;

	@Override
	public String toString() {
		return getUrl();
	}
}
