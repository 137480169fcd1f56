/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.vfs.AsyncFileListener, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.vfs;

import com.intellij.openapi.vfs.newvfs.events.VFileEvent;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Sees file system events before they are applied. */
public interface AsyncFileListener {

	/** Prepares for the events; returns what to run around their application, or null. */
	@Nullable
	ChangeApplier prepareChange(@NotNull List<? extends @NotNull VFileEvent> events);

	/** Runs around the application of events. */
	interface ChangeApplier {

		/** Runs before the events are applied. */
		default void beforeVfsChange() {
		}

		/** Runs after the events are applied. */
		default void afterVfsChange() {
		}
	}
}
