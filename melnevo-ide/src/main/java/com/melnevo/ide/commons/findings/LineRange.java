package com.melnevo.ide.commons.findings;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.melnevo.ide.commons.lang.ToStringHelpers;

import java.util.Comparator;
import java.util.Objects;

/**
 * An inclusive line range. Line numbers of 1 or more are real lines, and 0 marks an unspecified
 * range.
 */
final public class LineRange implements Comparable<LineRange> {

	public static final int UNSPECIFIED = 0;

	private static final String FIRST_LINE_PROPERTY = "firstLine";
	private static final String LAST_LINE_PROPERTY = "lastLine";

	/** The first line of this range (inclusive) or {@link #UNSPECIFIED}. */
	@JsonProperty(FIRST_LINE_PROPERTY)
	private final int firstLine;

	/** The last line of this range (inclusive) or {@link #UNSPECIFIED}. */
	@JsonProperty(LAST_LINE_PROPERTY)
	private final int lastLine;

	/**
	 * Returns a new {@link LineRange} between the given line numbers.
	 * <p>
	 * The line numbers are both inclusive.
	 */
	public static LineRange specified(int firstLine, int lastLine) {
		// Both bounds must be at least 1 and last must not be below first. For example, (4, 4) is
		// valid, while (5, 3) and (0, 2) throw IllegalArgumentException.
		Preconditions.checkArgument(firstLine > 0, "First line must be positive: %s", firstLine);
		Preconditions.checkArgument(lastLine > 0, "Last line must be positive: %s", lastLine);
		Preconditions.checkArgument(lastLine >= firstLine, "Last line must be not be less than first line: %s < %s", lastLine, firstLine);
		return new LineRange(firstLine, lastLine);
	}

	/**
	 * Returns an {@link LineRange} that represents that line number(s) is/are {@linkplain #UNSPECIFIED
	 * unspecified}.
	 */
	public static LineRange unspecified() {
		// Returns a fresh instance each time, so compare with equals or isUnspecified, not ==.
		return new LineRange(UNSPECIFIED, UNSPECIFIED);
	}

	/**
	 * Creates a new {@link LineRange}.
	 *
	 * @param firstLine The first line of this range (inclusive) or {@link #UNSPECIFIED}, which will result in an
	 *                  {@link #unspecified()} {@link LineRange}.
	 * @param lastLine  The last line of this range (inclusive) or {@link #UNSPECIFIED}, which will result in an
	 *                  {@link #unspecified()} {@link LineRange}.
	 */
	@JsonCreator
	private LineRange(@JsonProperty(FIRST_LINE_PROPERTY) int firstLine, @JsonProperty(LAST_LINE_PROPERTY) int lastLine) {
		// Only non-negativity is checked here. Values read from JSON are not held to the
		// positivity and ordering rules of specified().
		Preconditions.checkArgument(firstLine >= 0, "First line must be non-negative: %s", firstLine);
		Preconditions.checkArgument(lastLine >= 0, "Last line must be non-negative: %s", lastLine);
		this.firstLine = firstLine;
		this.lastLine = lastLine;
	}

	/**
	 * Returns the first line of this range (inclusive) or {@value #UNSPECIFIED}.
	 */
	public int getFirstLine() {
		return firstLine;
	}

	/**
	 * Returns the last line of this range (inclusive) or {@value #UNSPECIFIED}.
	 */
	public int getLastLine() {
		return lastLine;
	}

	/** Returns <code>true</code> if this range represents that line number(s) is/are {@link #UNSPECIFIED}. */
	public boolean isUnspecified() {
		// Both bounds must be 0. A pair with only one zero counts as specified.
		return firstLine == UNSPECIFIED && lastLine == UNSPECIFIED;
	}

	/** Returns <code>true</code> if this line range is specified. */
	public boolean isSpecified() {
		return !isUnspecified();
	}

	/**
	 * Returns <code>true</code> if the {@link #getFirstLine()} equals {@link #getLastLine()} (and thus this range
	 * comprises a single line).
	 */
	public boolean isSingleLine() {
		return isSpecified() && firstLine == lastLine;
	}

	@Override
	public int compareTo(LineRange that) {
		// Orders by first line, then last line. So (0, 0) sorts before every range with positive
		// lines, and 3-4 comes before 3-9, which comes before 10-12.
		return Comparator.comparingInt(LineRange::getFirstLine)
				.thenComparing(LineRange::getLastLine)
				.compare(this, that);
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (other == null) {
			return false;
		}
		if (getClass() != other.getClass()) {
			return false;
		}
		LineRange lineRange = (LineRange) other;
		return firstLine == lineRange.firstLine && lastLine == lineRange.lastLine;
	}

	@Override
	public int hashCode() {
		return Objects.hash(firstLine, lastLine);
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
