/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.util.TextRange, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.util;

/** A range of offsets. */
public class TextRange {

	private final int startOffset;
	private final int endOffset;

	/** Creates a range. */
	public TextRange(int startOffset, int endOffset) {
		if (startOffset > endOffset || startOffset < 0) {
			throw new IllegalArgumentException("Invalid range " + startOffset + ".." + endOffset);
		}
		this.startOffset = startOffset;
		this.endOffset = endOffset;
	}

	/** A range from an offset with a length. */
	public static TextRange from(int offset, int length) {
		return new TextRange(offset, offset + length);
	}

	/** Start offset. */
	public int getStartOffset() {
		return startOffset;
	}

	/** End offset. */
	public int getEndOffset() {
		return endOffset;
	}

	@Override
	public String toString() {
		return "(" + startOffset + "," + endOffset + ")";
	}
}
