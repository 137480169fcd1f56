package com.melnevo.ide.commons.client;

import com.google.common.base.Preconditions;

import java.util.Comparator;
import java.util.Objects;

/**
 * A version of a Melnevo server, its API or an IDE plugin, in the form {@code major.minor.patch}. Versions are
 * ordered by major, then minor, then patch number.
 *
 * @param major the major version, e.g. {@code 2025} for 2025.5.1.
 * @param minor the minor version, e.g. {@code 5} for 2025.5.1.
 * @param patch the patch version, e.g. {@code 1} for 2025.5.1.
 */
public record MelnevoVersion(int major, int minor, int patch) implements Comparable<MelnevoVersion> {

	private static final Comparator<MelnevoVersion> ORDER = Comparator.comparingInt(MelnevoVersion::major)
			.thenComparingInt(MelnevoVersion::minor).thenComparingInt(MelnevoVersion::patch);

	/** All parts must be non-negative. */
	public MelnevoVersion {
		Preconditions.checkArgument(major >= 0 && minor >= 0 && patch >= 0,
				"Version parts must not be negative: %s.%s.%s", major, minor, patch);
	}

	/** Creates the version {@code major.minor.0}. */
	public MelnevoVersion(int major, int minor) {
		this(major, minor, 0);
	}

	@Override
	public int compareTo(MelnevoVersion other) {
		return ORDER.compare(this, Objects.requireNonNull(other));
	}

	/** Returns the version as {@code major.minor.patch}. */
	@Override
	public String toString() {
		return major + "." + minor + "." + patch;
	}
}
