/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.editor.Document, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.editor;

/** The text of an editor or file. */
public interface Document {

	/** The text. */
	CharSequence getCharsSequence();

	/** The text length. */
	int getTextLength();

	/** The number of lines. */
	int getLineCount();

	/** The 0-based line containing the offset. */
	int getLineNumber(int offset);

	/** The offset where the 0-based line starts. */
	int getLineStartOffset(int line);
}
