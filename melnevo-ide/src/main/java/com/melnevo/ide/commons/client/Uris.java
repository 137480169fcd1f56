package com.melnevo.ide.commons.client;

import com.google.common.net.UrlEscapers;
import com.melnevo.ide.commons.model.IdeCommit;
import com.melnevo.ide.config.path.CodePath;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Helper methods for handling URIs and the corresponding Java URI class.
 */
public class Uris {

	/** The identifier used in Melnevo to reference the current HEAD commit. */
	private static final String HEAD_TIMESTAMP = "HEAD";

	/** Appended with the number of commits to go back, names an ancestor of a commit ("p1" = parent). */
	private static final String ANCESTOR_SUFFIX = "p";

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

	/**
	 * Creates the commit query parameter ({@code t}, {@code baseline}, {@code end}) for the given commit:
	 * {@code [branch:](HEAD|timestamp)} as by {@link #asTimestampQueryParameter(IdeCommit)}, followed by
	 * {@code p<n>} if the commit is the {@code n}-th ancestor of that commit.
	 */
	public static String asCommitTimestamp(IdeCommit commit) {
		// For example, the head of "main" gives "main:HEAD" and its parent "main:HEADp1".
		String queryParameter = asTimestampQueryParameter(commit);
		if (commit.getAncestorLevel() > 0) {
			queryParameter += ANCESTOR_SUFFIX + commit.getAncestorLevel();
		}
		return queryParameter;
	}

	/**
	 * Creates the uniform path query parameter (or upload key) for the given code path: the escaped path
	 * without a leading slash, so the project root gives {@code ""}.
	 */
	public static String asUniformPath(CodePath codePath) {
		return codePath.toRootlessString();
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
