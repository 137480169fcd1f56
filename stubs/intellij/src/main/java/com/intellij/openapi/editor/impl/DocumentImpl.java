/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.editor.impl.DocumentImpl, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.editor.Document;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/** A document over a fixed or replaced text. */
public class DocumentImpl implements Document {

	private String text;
	private List<Integer> lineStarts;

	/** Creates a document with the text. */
	public DocumentImpl(CharSequence text) {
		setText(text);
	}

	/** Replaces the text. */
	public final void setText(CharSequence text) {
		this.text = Objects.requireNonNull(text).toString();
		List<Integer> starts = new ArrayList<>();
		starts.add(0);
		for (int i = 0; i < this.text.length(); i++) {
			if (this.text.charAt(i) == '\n') {
				starts.add(i + 1);
			}
		}
		this.lineStarts = starts;
	}

	@Override
	public CharSequence getCharsSequence() {
		return text;
	}

	@Override
	public int getTextLength() {
		return text.length();
	}

	@Override
	public int getLineCount() {
		if (text.isEmpty()) {
			return 0;
		}
		return text.endsWith("\n") ? lineStarts.size() - 1 : lineStarts.size();
	}

	@Override
	public int getLineNumber(int offset) {
		int index = Collections.binarySearch(lineStarts, offset);
		return index >= 0 ? index : -index - 2;
	}

	@Override
	public int getLineStartOffset(int line) {
		if (line == 0 && text.isEmpty()) {
			return 0;
		}
		return lineStarts.get(line);
	}
}
