/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.editor.markup.MarkupModel, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.editor.markup;

import com.intellij.openapi.editor.Document;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The highlighters of a document. */
public interface MarkupModel {

	/** The document. */
	@NotNull
	Document getDocument();

	/** Adds a highlighter. */
	@NotNull
	RangeHighlighter addRangeHighlighter(int startOffset, int endOffset, int layer,
			@Nullable TextAttributes textAttributes, @NotNull HighlighterTargetArea targetArea);

	/** All highlighters. */
	RangeHighlighter @NotNull [] getAllHighlighters();
}
