/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.editor.Caret, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.editor;

import org.jetbrains.annotations.NotNull;

/** A caret with its selection. */
public interface Caret {

	/** The editor. */
	@NotNull
	Editor getEditor();

	/** Start offset of the selection. */
	int getSelectionStart();

	/** End offset of the selection. */
	int getSelectionEnd();
}
