/*
 * Stand-in for the IntelliJ Platform class com.intellij.diff.util.DiffUtil, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.diff.util;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorKind;

import org.jetbrains.annotations.NotNull;

/** Helpers about diff views. */
public class DiffUtil {

	/** Whether the editor is part of a diff view. */
	public static boolean isDiffEditor(@NotNull Editor editor) {
		return editor.getEditorKind() == EditorKind.DIFF;
	}
}
