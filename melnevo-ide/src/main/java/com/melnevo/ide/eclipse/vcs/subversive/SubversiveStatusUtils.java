package com.melnevo.ide.eclipse.vcs.subversive;

import org.eclipse.team.svn.core.connector.SVNEntryStatus.Kind;
import org.eclipse.team.svn.core.connector.SVNChangeStatus;

/** Classifies Subversive statuses of working-copy entries. */
public final class SubversiveStatusUtils {

	private SubversiveStatusUtils() {
	}

	/** Whether the entry is ignored by SVN. */
	public static boolean isIgnored(SVNChangeStatus status) {
		return status.textStatus == Kind.IGNORED;
	}

	/** Whether the entry is under version control (including entries scheduled for addition). */
	public static boolean isManaged(SVNChangeStatus status) {
		return status.textStatus != Kind.UNVERSIONED && status.textStatus != Kind.IGNORED
				&& status.textStatus != Kind.NONE && status.textStatus != Kind.EXTERNAL;
	}

	/** Whether the entry is deleted or missing. */
	public static boolean isDeleted(SVNChangeStatus status) {
		return status.textStatus == Kind.DELETED || status.textStatus == Kind.MISSING;
	}

	/** Whether the entry's content or properties have changes to commit. */
	public static boolean isReadyForCommit(SVNChangeStatus status) {
		return isChange(status.textStatus) || isChange(status.propStatus);
	}

	private static boolean isChange(int kind) {
		return kind == Kind.MODIFIED || kind == Kind.ADDED || kind == Kind.DELETED || kind == Kind.REPLACED
				|| kind == Kind.MERGED || kind == Kind.CONFLICTED;
	}
}
