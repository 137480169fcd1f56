/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.editor.LogicalPosition, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.editor;

/** Line and column in an editor. */
public class LogicalPosition {

	/** 0-based line. */
	public final int line;
	/** 0-based column. */
	public final int column;

	/** Creates a position. */
	public LogicalPosition(int line, int column) {
		this.line = line;
		this.column = column;
	}
}
