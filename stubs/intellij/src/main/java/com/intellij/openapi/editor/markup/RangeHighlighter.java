/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.editor.markup.RangeHighlighter, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.editor.markup;

import org.jetbrains.annotations.Nullable;

/** A highlighted range of a document. */
public interface RangeHighlighter {

	/** Whether text inserted at the start is covered. */
	void setGreedyToLeft(boolean greedy);

	/** Whether text inserted at the end is covered. */
	void setGreedyToRight(boolean greedy);

	/** Sets the gutter renderer. */
	void setLineMarkerRenderer(@Nullable LineMarkerRenderer renderer);

	/** The gutter renderer. */
	@Nullable
	LineMarkerRenderer getLineMarkerRenderer();
}
