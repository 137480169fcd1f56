/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.vfs.VirtualFileSystem, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.vfs;

import org.jetbrains.annotations.NotNull;

/** A file system of virtual files. */
public abstract class VirtualFileSystem {

	/** The URL protocol, such as "file". */
	public abstract @NotNull String getProtocol();
}
