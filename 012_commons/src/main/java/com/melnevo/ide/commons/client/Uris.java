package com.melnevo.ide.commons.client;

import com.google.common.net.UrlEscapers;
import com.melnevo.ide.commons.model.IdeCommit;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Helper methods for handling URIs and the corresponding Java URI class.
 */
public class Uris {

	/** The identifier used in Melnevo to reference the current HEAD commit. */
	private static final String HEAD_TIMESTAMP = "HEAD";

	/**
	 * Creates a string representation of a field's timestamp to be used as query parameter in REST calls to Melnevo.
	 */
	public static String asTimestampQueryParameter(IdeCommit commit) {
		// Builds "[branch:]timestamp". For example, branch "main" with timestamp 1500 gives
		// "main:1500", and no branch with Long.MAX_VALUE gives "HEAD".
		String queryParameter = "";

		Optional<String> branchName = commit.getBranchName();
		if (branchName.isPresent()) {
			queryParameter += branchName.get() + ":";
		}

		long commitTimestamp = commit.getTimestamp();
		// Long.MAX_VALUE marks the latest commit and is sent as HEAD instead of the number.
		if (commitTimestamp == Long.MAX_VALUE) {
			queryParameter += HEAD_TIMESTAMP;
		} else {
			queryParameter += commitTimestamp;
		}

		return queryParameter;
	}

	/** Encodes a path segment to be used in a URI using RFC 3986 as encoding scheme. */
	public static String encodePathSegment(String pathSegment) {
		// A "/" inside the segment is escaped as well, so the value stays a single path segment.
		return UrlEscapers.urlPathSegmentEscaper().escape(pathSegment);
	}

	/**
	 * Joins a given sequence of path segments with {@code /} as separator and encodes it so it can be used as path item
	 * in a HTTP URI.
	 */
	public static String encodePathSegments(List<String> pathSegments) {
		// Each segment is escaped before joining, so only the separators stay literal slashes. An
		// empty list yields "".
		return pathSegments.stream().map(Uris::encodePathSegment).collect(Collectors.joining("/"));
	}

	/** Encodes a query parameter to be used in a URI using RFC 3986 as encoding scheme. */
	public static String encodeQueryParameter(String queryParameter) {
		// The form escaper turns spaces into "+", not "%20".
		return UrlEscapers.urlFormParameterEscaper().escape(queryParameter);
	}
}
