/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;

/** A file is deleted. */
public class VFileDeleteEvent extends VFileEvent {

	/** Creates the event. */
	public VFileDeleteEvent(@NotNull VirtualFile file) {
		super(file);
	}
}
