/*
 * Builds pre-commit branch names from the user name and base branch, and recognizes such names by
 * their fixed prefix.
 */
package com.melnevo.ide.commons.precommit;

import com.melnevo.commons.service.client.ServerDetails;
import com.melnevo.ide.commons.model.IdeCommit;

import java.util.Locale;

public class PreCommitUtils {

	private static final String PRE_COMMIT_BRANCH_PREFIX = "__precommit__";
	private static final String PRECOMMIT_BRANCH_INFIX = "__branch__";


	public static boolean isPreCommitBranch(String branchName) {
		if (branchName == null) {
			return false;
		}

		return branchName.startsWith(PRE_COMMIT_BRANCH_PREFIX);
	}

	public static boolean isPreCommitBranch(IdeCommit commit) {
		// A commit without a branch name maps to null, which the overload treats as not a
		// pre-commit branch.
		return isPreCommitBranch(commit.getBranchName().orElse(null));
	}

	public static String getPreCommit3BranchName(ServerDetails serverDetails, String baseBranch) {
		String userName = serverDetails.getUsername();
		return getPreCommit3BranchName(userName, baseBranch);
	}

	public static String getPreCommit3BranchName(String userName, String baseBranch) {
		// For example, user "Alice" and base "main" give "__precommit__alice__branch__main";
		// Locale.ROOT keeps the lowercasing independent of the default locale.
		return PRE_COMMIT_BRANCH_PREFIX + userName.toLowerCase(Locale.ROOT) + PRECOMMIT_BRANCH_INFIX + baseBranch;
	}
}
