/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.editor.ex.EditorEx, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.editor.ex;

import com.intellij.openapi.editor.Editor;

import org.jetbrains.annotations.NotNull;

/** An editor with its gutter. */
public interface EditorEx extends Editor {

	/** The gutter. */
	@NotNull
	EditorGutterComponentEx getGutterComponentEx();
}
