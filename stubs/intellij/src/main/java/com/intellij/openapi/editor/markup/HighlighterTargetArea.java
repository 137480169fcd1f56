/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.editor.markup.HighlighterTargetArea, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.editor.markup;

/** What a range highlighter covers. */
public enum HighlighterTargetArea {
	/** The exact range. */
	EXACT_RANGE,
	/** The whole lines of the range. */
	LINES_IN_RANGE
}
