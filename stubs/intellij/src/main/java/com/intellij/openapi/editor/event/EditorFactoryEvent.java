/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.editor.event.EditorFactoryEvent, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.editor.event;

import com.intellij.openapi.editor.Editor;

import java.util.EventObject;

import org.jetbrains.annotations.NotNull;

/** An editor was created or released. */
public class EditorFactoryEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final transient Editor editor;

	/** Creates the event. */
	public EditorFactoryEvent(@NotNull Object factory, @NotNull Editor editor) {
		super(factory);
		this.editor = editor;
	}

	/** The editor. */
	public @NotNull Editor getEditor() {
		return editor;
	}
}
