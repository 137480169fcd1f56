package com.melnevo.ide.commons.vcs.svn;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.melnevo.ide.commons.util.net.UriUtils;

import java.net.URI;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SubversionUtils {

	/**
	 * Regex to match the leading part of a repository-relative path up to and including <code>trunk</code> or
	 * <code>branches/&lt;name&gt;</code>.
	 */
	private static final Pattern CHECKOUT_ROOT_PATTERN = Pattern.compile("^([^/]+/)*?(trunk|branches/[^/]+)(?=(/|$))");

	/**
	 * Attempt to guess the branch name of the given checkout root, which must be relative to the given SVN repository
	 * root.
	 */
	public static Optional<String> guessBranchName(URI repositoryRootUri, URI resourceUri) {
		URI checkoutRoot = getBranchRoot(repositoryRootUri, resourceUri).orElse(null);
		if (checkoutRoot == null) {
			return Optional.empty();
		}
		// The branch name is the last path segment of the branch root, so ".../branches/dev" gives
		// "dev" and ".../trunk" gives "trunk".
		return Optional.of(Iterables.getLast(UriUtils.getPathSegments(checkoutRoot)));
	}

	/**
	 * Returns the branch root URI for the given <code>resourceUri</code> based on the <code>repositoryUri</code>. The
	 * returned root URI is of the form <code>&lt;repositoryUri&gt;/&lt;branchRootName&gt;</code> where
	 * <code>branchRootName</code> is <code>trunk</code> or <code>branches/something</code>.
	 */
	public static Optional<URI> getBranchRoot(URI repositoryUri, URI resourceUri) {
		Preconditions.checkArgument(repositoryUri.isAbsolute(), "SVN repository root URI is not absolute: <%s>",
				repositoryUri);
		Preconditions.checkArgument(resourceUri.isAbsolute(), "SVN repository resource URI is not absolute: <%s>",
				resourceUri);

		// URI.relativize returns resourceUri unchanged when repositoryUri is not its prefix. The
		// following check rejects that absolute result.
		URI relativeRepositoryPath = repositoryUri.relativize(resourceUri);
		Preconditions
				.checkArgument(!relativeRepositoryPath.isAbsolute(),
						"Expected relative URI but got <%s> from resource URI <%s> and expected prefixing root URI <%s>.",
						relativeRepositoryPath, resourceUri, repositoryUri);
		// NOTE: getRawPath must be used here instead of getPath, as getPath would decode percent-encoding.
		String path = relativeRepositoryPath.getRawPath();
		// The reluctant prefix plus find() picks the first trunk or branches/<name> segment. The
		// lookahead demands a whole segment, so "proj/branches/dev/src/A.java" yields
		// "proj/branches/dev", but "trunkX" never matches.
		Matcher trunkMatcher = CHECKOUT_ROOT_PATTERN.matcher(path);
		if (trunkMatcher.find()) {
			// NOTE: this must be a prefix with trailing slash, otherwise resolve() will not work correctly
			return Optional.of(UriUtils.ensurePathHasTrailingSlash(repositoryUri).resolve(trunkMatcher.group()));
		}
		// Paths with neither trunk nor branches/<name>, such as tags, have no branch root.
		return Optional.empty();
	}
}
