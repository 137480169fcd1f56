package com.melnevo.config.path;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.google.common.base.Preconditions;

import java.text.ParseException;
import java.util.Arrays;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** Immutable path in Melnevo. */
public final class CodePath {

	private final String[] unescapedSegments;

	/** Creates a new code path from the given segments, assuming they are already unescaped and valid. */
	/* package */ CodePath(String[] unescapedSegments) {
		// The array is stored without a copy, so callers must not modify it afterwards.
		this.unescapedSegments = unescapedSegments;
	}

	/**
	 * Creates a new code path from the given unescaped segments. Does not allow empty segments (e.g.
	 * <code>/foo//bar</code>) or relative segment parts (e.g. <code>/foo/../bar</code>).
	 */
	public static CodePath of(String... unescapedSegments) {
		CodePathSegments.check(unescapedSegments);
		// Copied so later changes to the caller's array cannot alter this immutable path.
		return new CodePath(Arrays.copyOf(unescapedSegments, unescapedSegments.length));
	}

	/**
	 * Parses the valid result of {@link #toString()} into an instance of {@link CodePath}. A leading slash is
	 * optional.
	 *
	 * @param codePath the string to parse
	 * @throws ParseException if <code>codePath</code> does not represent a valid code path
	 */
	@JsonCreator
	public static CodePath parse(String codePath) throws ParseException {
		// "/a/b" and "a/b" both give [a, b]; "" and "/" give the root path with no segments, and a
		// trailing slash is ignored.
		int startOffset = codePath.startsWith("/") ? 1 : 0;
		return new CodePath(CodePathSegments.parseSegments(codePath, startOffset));
	}

	/** Gets the unescaped path segments (without delimiters). */
	public Stream<String> segments() {
		return Arrays.stream(unescapedSegments);
	}

	/** Whether <code>potentialPrefix</code> is a prefix of this path. */
	public boolean hasPrefix(CodePath potentialPrefix) {
		// The empty path is a prefix of every path. Whole segments are compared, so /foo is not a
		// prefix of /foobar.
		if (potentialPrefix.unescapedSegments.length > unescapedSegments.length) {
			return false;
		}
		for (int i = 0; i < potentialPrefix.unescapedSegments.length; i++) {
			if (!potentialPrefix.unescapedSegments[i].equals(unescapedSegments[i])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Removes <code>prefix</code> from this code path to turn it into a path relative to <code>prefix</code>.
	 *
	 * @throws IllegalArgumentException if <code>prefix</code> is not a prefix of this path
	 * @see #addSuffix(CodePathFragment)
	 */
	public CodePathFragment removePrefix(CodePath prefix) {
		Preconditions.checkArgument(hasPrefix(prefix), "Not a prefix of '%s': %s", this, prefix);
		// For example /a/b/c minus /a gives b/c; removing the path itself gives an empty fragment.
		return new CodePathFragment(
			Arrays.copyOfRange(unescapedSegments, prefix.unescapedSegments.length, unescapedSegments.length)
		);
	}

	/**
	 * Appends <code>suffix</code> to this code path. This method does not alter this code path!
	 *
	 * @see #removePrefix(CodePath)
	 */
	public CodePath addSuffix(CodePathFragment suffix) {
		// Both inputs hold only validated segments, so no check is repeated.
		return new CodePath(Stream.concat(segments(), suffix.segments()).toArray(String[]::new));
	}

	@Override
	public boolean equals(Object other) {
		if (this == other)
			return true;
		if (other == null || getClass() != other.getClass())
			return false;
		CodePath that = (CodePath) other;
		return Arrays.equals(unescapedSegments, that.unescapedSegments);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(unescapedSegments);
	}

	/** Returns a valid Melnevo code path string. */
	@Override
	@JsonValue
	public String toString() {
		// Slashes inside segments are escaped, e.g. [a/b, c] gives "/a\/b/c"; the root path gives
		// "/".
		return segments().map(CodePathSegments::escape).collect(Collectors.joining("/", "/", ""));
	}

}
