/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.vfs.newvfs.events.VFileEvent, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.VirtualFile;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/** A file system event. */
public abstract class VFileEvent {

	private final VirtualFile file;

	/** Creates an event about the file. */
	protected VFileEvent(@NotNull VirtualFile file) {
		this.file = Objects.requireNonNull(file);
	}

	/** The file. */
	public @NotNull VirtualFile getFile() {
		return file;
	}
}
