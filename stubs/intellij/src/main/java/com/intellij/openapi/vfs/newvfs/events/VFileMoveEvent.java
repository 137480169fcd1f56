/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.vfs.newvfs.events.VFileMoveEvent, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;

/** A file is moved. */
public class VFileMoveEvent extends VFileEvent {

	/** Creates the event. */
	public VFileMoveEvent(@NotNull VirtualFile file) {
		super(file);
	}
}
