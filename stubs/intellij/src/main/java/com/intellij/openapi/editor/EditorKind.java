/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.editor.EditorKind, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.editor;

/** What an editor is used for. */
public enum EditorKind {
	/** Main text editor. */
	MAIN_EDITOR,
	/** A diff editor. */
	DIFF,
	/** Preview. */
	PREVIEW,
	/** Console. */
	CONSOLE,
	/** Anything else. */
	UNTYPED
}
