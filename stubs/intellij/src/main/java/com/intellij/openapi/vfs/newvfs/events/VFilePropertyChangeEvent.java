/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.VirtualFile;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/** A property of a file changes, such as its name. */
public class VFilePropertyChangeEvent extends VFileEvent {

	private final String propertyName;

	/** Creates the event. */
	public VFilePropertyChangeEvent(@NotNull VirtualFile file, @NotNull String propertyName) {
		super(file);
		this.propertyName = Objects.requireNonNull(propertyName);
	}

	/** The property name, such as "name". */
	public @NotNull String getPropertyName() {
		return propertyName;
	}
}
