/*
 * Converts between escaped code path strings, where a slash inside a segment is written as
 * backslash-slash, and arrays of unescaped segments. parseSegments splits on unescaped slashes and
 * validates each escaped piece, while check validates segments that are already unescaped. Both
 * reject empty segments and the segments "." and "..".
 */
package com.melnevo.ide.config.path;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Utilities to parse and validate {@link CodePath}s and {@link CodePathFragment}s. */
/* package */ class CodePathSegments {

	private static final String EMPTY_SEGMENT_ERROR = "Empty segments are not allowed";

	private static final String RELATIVE_SEGMENT_ERROR = "Relative segments are not allowed";

	/** Matches a slash that is not preceded by a backslash. */
	private static final Pattern UNESCAPED_SLASH = Pattern.compile("(?<!\\\\)/");

	/**
	 * Example: "a/b" becomes "a\/b", so the inner slash is not read as a delimiter.
	 */
	static String escape(String unescapedSegment) {
		return unescapedSegment.replace("/", "\\/");
	}

	static String unescape(CharSequence escapedSegment) {
		return escapedSegment.toString().replace("\\/", "/");
	}

	/**
	 * Example: "a/b\/c" from offset 0 gives ["a", "b/c"], because the second slash follows a
	 * backslash. A trailing slash leaves no tail and is accepted, and an empty input yields zero
	 * segments.
	 */
	static String[] parseSegments(CharSequence codePath, int startOffset) throws ParseException {
		List<String> segments = new ArrayList<>();
		Matcher matcher = UNESCAPED_SLASH.matcher(codePath);
		int segmentStart = startOffset;
		while (matcher.find(segmentStart)) {
			segments.add(parseSegment(codePath, segmentStart, matcher.start()));
			segmentStart = matcher.end();
		}
		if (segmentStart < codePath.length()) {
			segments.add(parseSegment(codePath, segmentStart, codePath.length()));
		}
		return segments.toArray(new String[0]);
	}

	private static String parseSegment(CharSequence codePath, int startInclusive, int endExclusive)
			throws ParseException {
		// Two slashes in a row, or a leading slash with offset 0, give an empty span here.
		if (startInclusive == endExclusive) {
			throw new ParseException(EMPTY_SEGMENT_ERROR + ": " + codePath, startInclusive);
		}

		CharSequence escapedSegment = codePath.subSequence(startInclusive, endExclusive);
		// The relative check runs on the escaped text before unescaping, with the segment's start
		// offset as the error position.
		if (isRelative(escapedSegment)) {
			throw new ParseException(RELATIVE_SEGMENT_ERROR + ": " + codePath, startInclusive);
		}

		return unescape(escapedSegment);
	}

	static void check(CharSequence[] unescapedSegments) {
		for (CharSequence segment : unescapedSegments) {
			checkSegment(segment);
		}
	}

	private static void checkSegment(CharSequence unescapedSegment) {
		if (unescapedSegment.length() == 0) {
			throw new IllegalArgumentException(EMPTY_SEGMENT_ERROR);
		}

		if (isRelative(unescapedSegment)) {
			throw new IllegalArgumentException(RELATIVE_SEGMENT_ERROR);
		}
	}

	private static boolean isRelative(CharSequence segment) {
		return segment.equals(".") || segment.equals("..");
	}
}
