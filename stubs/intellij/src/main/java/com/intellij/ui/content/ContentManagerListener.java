/*
 * Stand-in for the IntelliJ Platform class com.intellij.ui.content.ContentManagerListener, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.ui.content;

import org.jetbrains.annotations.NotNull;

/** Sees tabs added, removed and selected. */
public interface ContentManagerListener {

	/** A tab was added. */
	default void contentAdded(@NotNull ContentManagerEvent event) {
	}

	/** A tab was removed. */
	default void contentRemoved(@NotNull ContentManagerEvent event) {
	}

	/** A tab is about to be removed; consuming the event vetoes it. */
	default void contentRemoveQuery(@NotNull ContentManagerEvent event) {
	}

	/** The selected tab changed. */
	default void selectionChanged(@NotNull ContentManagerEvent event) {
	}
}
