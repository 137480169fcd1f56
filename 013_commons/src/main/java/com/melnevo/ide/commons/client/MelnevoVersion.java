package com.melnevo.ide.commons.client;

import com.google.common.base.Preconditions;

import java.util.Comparator;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A version of a Melnevo server, its API or an IDE plugin, in the form {@code major.minor.patch}. Versions are
 * ordered by major, then minor, then patch number.
 *
 * @param major the major version, e.g. {@code 2025} for 2025.5.1.
 * @param minor the minor version, e.g. {@code 5} for 2025.5.1.
 * @param patch the patch version, e.g. {@code 1} for 2025.5.1.
 */
public record MelnevoVersion(int major, int minor, int patch) implements Comparable<MelnevoVersion> {

	/** The version that stands for a development build whose version is not known, i.e. {@code 0.0.0}. */
	public static final MelnevoVersion DEVELOPMENT_VERSION = new MelnevoVersion(0, 0, 0);

	/** Leading {@code major.minor[.patch]} of a version string; anything after it (e.g. "-SNAPSHOT") is ignored. */
	private static final Pattern VERSION_PATTERN = Pattern.compile("^v?(\\d+)\\.(\\d+)(?:\\.(\\d+))?");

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

	/**
	 * Parses a version string such as {@code "2025.5"}, {@code "2025.5.1"} or {@code "2025.5.1-SNAPSHOT"}.
	 * Surrounding whitespace is ignored. A string that does not start with {@code major.minor} (e.g.
	 * "development version" or an unfiltered build placeholder) denotes a development build and yields
	 * {@link #DEVELOPMENT_VERSION}.
	 */
	public static MelnevoVersion fromString(String version) {
		Matcher matcher = VERSION_PATTERN.matcher(Objects.requireNonNull(version).strip());
		if (!matcher.find()) {
			return DEVELOPMENT_VERSION;
		}
		try {
			int major = Integer.parseInt(matcher.group(1));
			int minor = Integer.parseInt(matcher.group(2));
			int patch = matcher.group(3) == null ? 0 : Integer.parseInt(matcher.group(3));
			return new MelnevoVersion(major, minor, patch);
		} catch (NumberFormatException e) {
			// Digits that overflow an int are no meaningful version either.
			return DEVELOPMENT_VERSION;
		}
	}

	/** Whether this version is strictly lower than the given one. */
	public boolean isLowerThan(MelnevoVersion other) {
		return compareTo(other) < 0;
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
