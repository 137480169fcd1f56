package com.melnevo.ide.commons.findings;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.melnevo.ide.commons.util.lang.IdeToStringHelpers;

import java.util.Comparator;
import java.util.Objects;

/**
 * A contiguous range of lines in a {@link ResourceReference}.
 */
public final class IdeLineRange implements Comparable<IdeLineRange> {

    /** Indicates that a line is not specified. */
    public static final int UNSPECIFIED = 0;

    /** The first line in the range, inclusive. */
    @JsonProperty
    private final int firstLine;

    /** The last line in the range, inclusive. */
    @JsonProperty
    private final int lastLine;

    /** Creates a line range with the given single line, inclusive. */
    public static IdeLineRange specified(int singleLine) {
        // This delegates to the two-argument factory, so non-positive values are rejected.
        return specified(singleLine, singleLine);
    }

    /** Creates a line range with the given first and last lines, inclusive. */
    public static IdeLineRange specified(int firstLine, int lastLine) {
        // Lines are 1-based, because 0 is reserved for UNSPECIFIED.
        Preconditions.checkArgument(firstLine > UNSPECIFIED, "First line must be positive: %s", firstLine);
        Preconditions.checkArgument(lastLine > UNSPECIFIED, "Last line must be positive: %s", lastLine);
        Preconditions.checkArgument(lastLine >= firstLine, "Last line must be not be less than first line: %s < %s", lastLine,
                firstLine);
        return new IdeLineRange(firstLine, lastLine);
    }

    /** Creates a line range that is not specified. */
    public static IdeLineRange unspecified() {
        return new IdeLineRange(UNSPECIFIED, UNSPECIFIED);
    }

    @JsonCreator
    private IdeLineRange(@JsonProperty int firstLine, @JsonProperty int lastLine) {
        // This constructor is also the JSON entry point and only rejects negatives. A deserialized
        // range such as (0,5) is therefore possible, and it counts as specified.
        Preconditions.checkArgument(firstLine >= UNSPECIFIED, "First line must be non-negative: %s", firstLine);
        Preconditions.checkArgument(lastLine >= UNSPECIFIED, "Last line must be non-negative: %s", lastLine);
        this.firstLine = firstLine;
        this.lastLine = lastLine;
    }

    public int getFirstLine() {
        return firstLine;
    }

    public int getLastLine() {
        return lastLine;
    }

    public boolean isUnspecified() {
        // A range is unspecified only when both bounds are 0.
        return firstLine == UNSPECIFIED && lastLine == UNSPECIFIED;
    }

    public boolean isSpecified() {
        return !isUnspecified();
    }

    public boolean isSingleLine() {
        // (0,0) has equal bounds but is not a single line, because it is unspecified.
        return isSpecified() && firstLine == lastLine;
    }

    @Override
    public int compareTo(IdeLineRange that) {
        // Orders by first line, then by last line. For example, (3,9) sorts before (4,4), and
        // (3,4) before (3,9). The result is 0 exactly when equals is true, so sorted sets drop
        // only true duplicates.
        return Comparator.comparingInt(IdeLineRange::getFirstLine).thenComparing(IdeLineRange::getLastLine)
                .compare(this, that);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || getClass() != other.getClass()) {
            return false;
        }
        IdeLineRange lineRange = (IdeLineRange) other;
        return firstLine == lineRange.firstLine && lastLine == lineRange.lastLine;
    }

    @Override
    public int hashCode() {
        return Objects.hash(firstLine, lastLine);
    }

    @Override
    public String toString() {
        return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
    }
}
