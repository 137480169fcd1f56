package com.melnevo.ide.config.path;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.text.ParseException;
import java.util.Arrays;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Immutable code path fragment, i.e. a relative code path.
 */
public final class CodePathFragment {

	private final String[] unescapedSegments;

	/**
	 * Creates a new code path fragment from the given segments, assuming they are already unescaped and valid.
	 */
	/* package */ CodePathFragment(String[] unescapedSegments) {
		// The array is stored without a copy, so callers must not modify it afterwards.
		this.unescapedSegments = unescapedSegments;
	}

	/**
	 * Creates a new code path fragment from the given unescaped segments. Does not allow empty segments (e.g.
	 * <code>foo//bar</code>) or relative segment parts (e.g. <code>foo/../bar</code>).
	 */
	public static CodePathFragment of(String... unescapedSegments) {
		CodePathSegments.check(unescapedSegments);
		// Copied so later changes to the caller's array cannot alter this immutable fragment.
		return new CodePathFragment(Arrays.copyOf(unescapedSegments, unescapedSegments.length));
	}

	/**
	 * Parses the valid result of {@link #toString()} into an instance of {@link CodePathFragment}.
	 *
	 * @param codePathFragment the string to parse
	 * @throws ParseException if <code>codePathFragment</code> does not represent a valid code path fragment
	 */
	@JsonCreator
	public static CodePathFragment parse(String codePathFragment) throws ParseException {
		// A fragment is relative, so a CodePath string with its leading slash is rejected at
		// offset 0.
		if (codePathFragment.startsWith("/")) {
			throw new ParseException("Absolute code path not expected: " + codePathFragment, 0);
		}

		// An empty string parses to an empty fragment; a trailing slash is ignored.
		return new CodePathFragment(CodePathSegments.parseSegments(codePathFragment, 0));
	}

	/**
	 * Gets the unescaped path segments (without delimiters).
	 */
	public Stream<String> segments() {
		return Arrays.stream(unescapedSegments);
	}

	@Override
	public boolean equals(Object other) {
		if (this == other)
			return true;
		if (other == null || getClass() != other.getClass())
			return false;
		CodePathFragment that = (CodePathFragment) other;
		return Arrays.equals(unescapedSegments, that.unescapedSegments);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(unescapedSegments);
	}

	/**
	 * Returns a valid Melnevo code path fragment string.
	 */
	@Override
	@JsonValue
	public String toString() {
		// No leading slash, unlike CodePath; an empty fragment gives "".
		return segments().map(CodePathSegments::escape).collect(Collectors.joining("/"));
	}
}
