package com.melnevo.ide.commons.precommit;

import com.google.common.base.Preconditions;
import com.melnevo.ide.commons.model.IdeCommit;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.servers.AuthenticationInfo;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;

/** Utilities for working with pre-commit. */
public class PreCommitUtils {

	private static final Logger LOGGER = LogManager.getLogger(PreCommitUtils.class);

	/** The prefix for pre-commit branches in Melnevo. */
	private static final String PRECOMMIT_BRANCH_PREFIX = "__precommit__";

	private static final String PRECOMMIT_BRANCH_INFIX = "__branch__";

	private static final String PRECOMMIT_COMMIT_INFIX = "__commit__";

	/**
	 * Both groups are greedy, so "user" runs to the last infix. For example,
	 * "__precommit__bob__branch__a__branch__b" gives user "bob__branch__a" and branch "b".
	 */
	private static final Pattern PRECOMMIT_BRANCH_PATTERN = Pattern
			.compile(PRECOMMIT_BRANCH_PREFIX + "(?<user>.*)" + PRECOMMIT_BRANCH_INFIX + "(?<branch>.*)");

	private static final Pattern PRECOMMIT_COMMIT_PATTERN = Pattern
			.compile(PRECOMMIT_BRANCH_PREFIX + "(?<user>.*)" + PRECOMMIT_COMMIT_INFIX + "(?<commit>.*)");

	/** Returns whether the given branch name is a pre-commit branch. */
	public static boolean isPreCommitBranch(@Nullable String branchName) {
		// This is only a prefix test, so a true result does not guarantee the name parses in
		// getBranchDisplayString.
		if (branchName == null) {
			return false;
		}
		return branchName.startsWith(PRECOMMIT_BRANCH_PREFIX);
	}

	/** Returns whether the given commit is on a pre-commit branch. */
	public static boolean isPreCommitBranch(IdeCommit commit) {
		return isPreCommitBranch(commit.getBranchName().orElse(null));
	}

	/**
	 * Creates a pre-commit 3.0 branch name for the given user's pre-commit on the given branch.
	 */
	public static String getPreCommit3BranchName(AuthenticationInfo authenticationInfo, String baseBranch) {
		return getPreCommit3BranchName(authenticationInfo.getUsername(), baseBranch);
	}

	public static String getPreCommit3BranchName(String username, String baseBranch) {
		// The username is lowercased with Locale.ROOT, so the result does not depend on the
		// default locale. The base branch keeps its case. For example, "Bob" and "master" give
		// "__precommit__bob__branch__master".
		return PRECOMMIT_BRANCH_PREFIX + username.toLowerCase(Locale.ROOT) + PRECOMMIT_BRANCH_INFIX + baseBranch;
	}

	/**
	 * Returns a human-readable description of the given pre-commit branch name (or a regular branch).
	 *
	 * <p>
	 * If the branch name is a regular branch, it is returned unchanged.
	 *
	 * <p>
	 * If the branch name is a pre-commit branch, a long form of the pre-commit branch is returned (e.g., "foo's
	 * pre-commit branch (master)").
	 */
	public static String getBranchDisplayString(@Nullable String branchName) {
		if (branchName == null) {
			return "none";
		}

		if (!isPreCommitBranch(branchName)) {
			return branchName;
		}

		// The branch form is tried before the commit form. A name that has the prefix but matches
		// neither form throws, even though isPreCommitBranch accepted it. The doubled apostrophe
		// prints a single quote.
		return getBranchDisplayStringFromPattern(branchName, PRECOMMIT_BRANCH_PATTERN,
				"{0}''s pre-commit branch ({1})", "user", "branch").or(() -> getBranchDisplayStringFromPattern(
				branchName, PRECOMMIT_COMMIT_PATTERN, "{0}''s pre-commit branch ({1})", "user", "commit"))
				.orElseThrow(() -> new IllegalArgumentException("Not a valid pre-commit branch name: " + branchName));
	}

	private static Optional<String> getBranchDisplayStringFromPattern(String branchName, Pattern branchPattern,
			String formatString, String... groups) {
		Matcher matcher = branchPattern.matcher(branchName);
		if (!matcher.matches()) {
			return Optional.empty();
		}

		// The group names fill the placeholders in the order given: the first fills {0} and the
		// second fills {1}.
		String displayString = MessageFormat.format(formatString,
				Arrays.stream(groups).map(matcher::group).toArray(String[]::new));
		return Optional.of(displayString);
	}

	/**
	 * Turns the given base remote resource into a pre-commit remote resource on the given user's pre-commit branch.
	 *
	 * @throws IllegalArgumentException
	 *             If the given remote resource does not have a branch, or if it is already on a pre-commit branch.
	 */
	public static RemoteResourceReference onPrecommitBranch(RemoteResourceReference baseRemoteResource,
			String username) {
		LOGGER.trace(null, baseRemoteResource, username);
		Preconditions.checkArgument(baseRemoteResource.getBranch().isPresent(),
				"The remote resource needs to have a branch");
		String branch = baseRemoteResource.getBranch().get();
		// This check keeps the prefix from being applied twice to a branch that is already a
		// pre-commit branch.
		Preconditions.checkArgument(!isPreCommitBranch(branch), "The remote resource is already on a pre-commit branch");
		return LOGGER.traceExit((baseRemoteResource.withNewBranch(getPreCommit3BranchName(username, branch))));
	}

	/**
	 * Turns the given base remote resource into a pre-commit remote resource on the given user's pre-commit branch.
	 */
	public static RemoteResourceReference onPrecommitBranch(RemoteResourceReference baseRemoteResource,
			AuthenticationInfo authenticationInfo) {
		return onPrecommitBranch(baseRemoteResource, authenticationInfo.getUsername());
	}

}
