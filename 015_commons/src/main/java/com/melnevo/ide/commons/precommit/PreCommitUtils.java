package com.melnevo.ide.commons.precommit;

import java.util.Locale;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.service.shared.client.ServerDetails;

/**
 * Provides utility functions with respect to Melnevo pre-commits.
 * <p>
 * Pre-commits are to perform an analysis on uncommitted changes. The sources are extracted via pre-commit specific
 * branches. The sources are first uploaded to the Melnevo server (See {@link PreCommitSession}).
 * Then the Melnevo pre-commit services can perform analyses on this revision.
 * <p>
 * Pre-commit branches are complicated as we still have to differentiate pre-commit generation 2 and generation 3.
 */
public class PreCommitUtils {
	/**
	 * Both generations start with this prefix, so isPreCommitBranch matches either one.
	 */
	private static final String PRE_COMMIT_BRANCH_PREFIX = "__precommit__";
	private static final String PRECOMMIT_BRANCH_INFIX = "__branch__";

	/**
	 * Returns whether the given branch name represents a pre-commit branch as used by Melnevo, either generation2 or
	 * generation 3.
	 */
	public static boolean isPreCommitBranch(String branchName) {
		// A null name is reported as no pre-commit branch instead of throwing.
		if (branchName == null) {
			return false;
		}
		return branchName.startsWith(PRE_COMMIT_BRANCH_PREFIX);
	}

	/**
	 * See {@link #isPreCommitBranch(String)}
	 */
	public static boolean isPreCommitBranch(CommitDescriptor commitDescriptor) {
		return isPreCommitBranch(commitDescriptor.getBranchName());
	}

	/**
	 * This represents the pre-commit branches for the pre-commit 2.
	 *
	 * For this, there exists one branch per user.
	 */
	@Deprecated
	public static String getPreCommit2BranchName(String userName) {
		// Locale.ROOT keeps the name independent of the default locale. For example, "User1" gives
		// "__precommit__user1".
		return PRE_COMMIT_BRANCH_PREFIX + userName.toLowerCase(Locale.ROOT);
	}

	/**
	 * See {@link #getPreCommit2BranchName(String)}
	 *
	 * @param serverDetails the server Details. The username is required as part of the branch name.
	 */
	@Deprecated
	public static String getPreCommit2BranchName(ServerDetails serverDetails) {
		return getPreCommit2BranchName(serverDetails.getUsername());
	}

	/**
	 * This represents the pre-commit branches for the pre-commit 3.
	 *
	 * Here each user and branchName have one pre-commit-branch.
	 */
	public static String getPreCommit3BranchName(ServerDetails serverDetails, String baseBranch) {
		String userName = serverDetails.getUsername();
		return getPreCommit3BranchName(userName, baseBranch);
	}


	/**
	 * Only the user name is lowercased and the base branch is kept as given. For example,
	 * ("User1", "Main") gives "__precommit__user1__branch__Main".
	 */
	public static String getPreCommit3BranchName(String username, String baseBranch) {
		return PRE_COMMIT_BRANCH_PREFIX + username.toLowerCase(Locale.ROOT) + PRECOMMIT_BRANCH_INFIX + baseBranch;
	}
}
