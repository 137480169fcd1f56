package com.melnevo.ide.commons.findings;

import com.google.common.base.Preconditions;
import com.melnevo.ide.commons.model.IdeCommit;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.servers.MelnevoServerCredentials;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;

public class PreCommitUtils {

	private static final Logger LOGGER = LogManager.getLogger(PreCommitUtils.class);

	private static final String PRECOMMIT_BRANCH_PREFIX = "__precommit__";
	private static final String PRECOMMIT_BRANCH_INFIX = "__branch__";
	private static final String PRECOMMIT_COMMIT_INFIX = "__commit__";

	/**
	 * The user group is greedy, so the last "__branch__" splits user from branch. Example:
	 * "__precommit__alice__branch__main" gives user "alice" and branch "main".
	 */
	private static final Pattern PRECOMMIT_BRANCH_PATTERN = Pattern
			.compile(PRECOMMIT_BRANCH_PREFIX + "(?<user>.*)" + PRECOMMIT_BRANCH_INFIX + "(?<branch>.*)");

	private static final Pattern PRECOMMIT_COMMIT_PATTERN = Pattern
			.compile(PRECOMMIT_BRANCH_PREFIX + "(?<user>.*)" + PRECOMMIT_COMMIT_INFIX + "(?<commit>.*)");

	/** Returns true when the given Melnevo branch is a pre-commit branch. */
	public static boolean isPreCommitBranch(@Nullable String branchName) {
		if (branchName == null) {
			return false;
		}
		// Only the prefix is checked, so a name with the prefix but neither infix counts as
		// pre-commit here, yet getBranchDisplayString throws for it.
		return branchName.startsWith(PRECOMMIT_BRANCH_PREFIX);
	}

	/** Returns true when the branch name of the given Melnevo commit is a pre-commit branch. */
	public static boolean isPreCommitBranch(IdeCommit commit) {
		return isPreCommitBranch(commit.getBranchName().orElse(null));
	}

	/** Returns the pre-commit branch that corresponds to the base branch and the given user. */
	public static String getPreCommit3BranchName(MelnevoServerCredentials serverCredentials, String baseBranch) {
		return getPreCommit3BranchName(serverCredentials.getUsername(), baseBranch);
	}

	/** Returns the pre-commit branch that corresponds to the base branch and the given user. */
	public static String getPreCommit3BranchName(String username, String baseBranch) {
		// Locale.ROOT keeps the lowercased user name independent of the default locale. The base
		// branch keeps its case. Example: "Alice" and "main" give
		// "__precommit__alice__branch__main".
		return PRECOMMIT_BRANCH_PREFIX + username.toLowerCase(Locale.ROOT) + PRECOMMIT_BRANCH_INFIX + baseBranch;
	}

	/**
	 * Returns a pretty version of a branch identifier. Useful for showing pre-commit branches or commits and determining if the branch is
	 * invalid. Normal branches are just returned back or "none" if {@code null}.
	 */
	public static String getBranchDisplayString(@Nullable String branchName) {
		if (branchName == null) {
			return "none";
		} else if (!isPreCommitBranch(branchName)) {
			return branchName;
		}

		// The branch form is tried before the commit form, and both use the same label. A prefixed
		// name that matches neither pattern throws. The doubled quote is MessageFormat's escape
		// for a literal apostrophe.
		return getBranchDisplayStringFromPattern(
				branchName, PRECOMMIT_BRANCH_PATTERN, "{0}''s pre-commit branch ({1})", "user", "branch")
						.or(() -> getBranchDisplayStringFromPattern(
										branchName, PRECOMMIT_COMMIT_PATTERN, "{0}''s pre-commit branch ({1})",
										"user", "commit"))
						.orElseThrow(() -> new IllegalArgumentException(
								"Not a valid pre-commit branch name: " + branchName));
	}

	private static Optional<String> getBranchDisplayStringFromPattern(
			String branchName, Pattern branchPattern, String formatString, String... groups) {
		Matcher matcher = branchPattern.matcher(branchName);
		if (!matcher.matches()) {
			return Optional.empty();
		}
		// Group values fill the placeholders in the order the group names are passed, so the first
		// name becomes {0}.
		String displayString = MessageFormat
				.format(formatString, Arrays.stream(groups).map(matcher::group).toArray(Object[]::new));
		return Optional.of(displayString);
	}

	/**
	 * Converts the base remote resource into a pre-commit remote resource of the given user.
	 *
	 * @param baseRemoteResource
	 * 		must have a branch and not be on a pre-commit branch yet
	 * @param username
	 * 		the name of the user that is using pre-commit
	 * @return the same remote resource, but with a new pre-commit branch name
	 */
	public static RemoteResourceReference onPrecommitBranch(RemoteResourceReference baseRemoteResource, String username) {
		LOGGER.trace(null, baseRemoteResource, username);
		// The branch must be present before get() below is called.
		Preconditions.checkArgument(baseRemoteResource.getBranch().isPresent(),
									"The remote resource needs to have a branch");
		String branch = baseRemoteResource.getBranch().get();
		// This stops the prefix from being applied twice to a branch that is already a pre-commit
		// branch.
		Preconditions.checkArgument(!PreCommitUtils.isPreCommitBranch(branch),
									"The remote resource is already on a pre-commit branch");

		String precommitBranchName = PreCommitUtils.getPreCommit3BranchName(username, branch);
		return LOGGER.traceExit(baseRemoteResource.withNewBranch(precommitBranchName));
	}

	/**
	 * Converts the base remote resource into a pre-commit remote resource of the given user.
	 *
	 * @param baseRemoteResource
	 * 		must have a branch and not be on a pre-commit branch yet
	 * @param serverCredentials
	 * 		the credentials to get the username of the pre-commit user
	 * @return the same remote resource, but with a new pre-commit branch name
	 */
	public static RemoteResourceReference onPrecommitBranch(RemoteResourceReference baseRemoteResource, MelnevoServerCredentials serverCredentials) {
		return onPrecommitBranch(baseRemoteResource, serverCredentials.getUsername());
	}
}
