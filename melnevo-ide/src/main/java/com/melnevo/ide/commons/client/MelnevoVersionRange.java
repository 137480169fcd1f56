package com.melnevo.ide.commons.client;

import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * A closed range of {@link MelnevoVersion}s, e.g. the API versions that a Melnevo server supports.
 */
public final class MelnevoVersionRange {

	/** The lowest version in the range. */
	public final MelnevoVersion minInclusive;

	/** The highest version in the range. */
	public final MelnevoVersion maxInclusive;

	/** Creates the range; the minimum must not be greater than the maximum. */
	public MelnevoVersionRange(MelnevoVersion minInclusive, MelnevoVersion maxInclusive) {
		this.minInclusive = Objects.requireNonNull(minInclusive);
		this.maxInclusive = Objects.requireNonNull(maxInclusive);
		Preconditions.checkArgument(minInclusive.compareTo(maxInclusive) <= 0, "Empty version range: %s", this);
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof MelnevoVersionRange that)) {
			return false;
		}
		return minInclusive.equals(that.minInclusive) && maxInclusive.equals(that.maxInclusive);
	}

	@Override
	public int hashCode() {
		return Objects.hash(minInclusive, maxInclusive);
	}

	/** Returns the range as {@code [min, max]}. */
	@Override
	public String toString() {
		return "[" + minInclusive + ", " + maxInclusive + "]";
	}
}
