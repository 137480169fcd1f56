/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.editor.event.EditorFactoryListener, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.editor.event;

import org.jetbrains.annotations.NotNull;

/** Sees editors created and released. */
public interface EditorFactoryListener {

	/** An editor was created. */
	default void editorCreated(@NotNull EditorFactoryEvent event) {
	}

	/** An editor was released. */
	default void editorReleased(@NotNull EditorFactoryEvent event) {
	}
}
