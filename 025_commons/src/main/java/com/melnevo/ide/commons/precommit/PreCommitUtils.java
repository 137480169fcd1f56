package com.melnevo.ide.commons.precommit;

import java.util.Locale;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.service.shared.client.ServerDetails;

/**
 * Utility methods for pre-commit analysis.
 */
public class PreCommitUtils {

	/** Prefix of the branch name for a pre-commit upload */
	private static final String PRE_COMMIT_BRANCH_PREFIX = "__precommit__";

	/** Infix used in branch name for pre-commit analysis */
	private static final String PRECOMMIT_BRANCH_INFIX = "__branch__";

	/**
	 * Determines whether the given branch name refers to a pre-commit branch.
	 */
	public static boolean isPreCommitBranch(String branchName) {
		if (branchName == null) {
			return false;
		}

		// Only the prefix is checked, so any name starting with it counts, whatever follows.
		return branchName.startsWith(PRE_COMMIT_BRANCH_PREFIX);
	}

	/**
	 * Determines whether the given commit corresponds to a pre-commit analysis.
	 *
	 * @see #isPreCommitBranch(String)
	 */
	public static boolean isPreCommitBranch(CommitDescriptor commitDescriptor) {
		// A branch name of null yields false; the descriptor itself must not be null.
		return isPreCommitBranch(commitDescriptor.getBranchName());
	}

	/**
	 * Returns the branch name for a given user name and base branch
	 */
	public static String getPreCommit3BranchName(ServerDetails serverDetails, String baseBranch) {
		String userName = serverDetails.getUsername();
		return getPreCommit3BranchName(userName, baseBranch);
	}

	/**
	 * Returns the branch name for a given user name and base branch
	 */
	public static String getPreCommit3BranchName(String username, String baseBranch) {
		// Example: user "Alice" and base "main" give "__precommit__alice__branch__main".
		// Locale.ROOT keeps lowercasing independent of the default locale. The username must not
		// be null.
		return PreCommitUtils.PRE_COMMIT_BRANCH_PREFIX + username.toLowerCase(Locale.ROOT) + PreCommitUtils.PRECOMMIT_BRANCH_INFIX + baseBranch;
	}

}
