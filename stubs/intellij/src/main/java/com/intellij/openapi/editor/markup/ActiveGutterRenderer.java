/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.editor.markup.ActiveGutterRenderer, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.editor.markup;

import com.intellij.openapi.editor.Editor;

import java.awt.event.MouseEvent;

import org.jetbrains.annotations.NotNull;

/** A gutter renderer that reacts to clicks. */
public interface ActiveGutterRenderer extends LineMarkerRenderer {

	/** Whether a click at the event is handled. */
	default boolean canDoAction(@NotNull Editor editor, @NotNull MouseEvent e) {
		return false;
	}

	/** Handles a click. */
	void doAction(@NotNull Editor editor, @NotNull MouseEvent e);
}
