// Stand-in for Subversive org.eclipse.team.svn.core.connector.SVNEntryStatus: called members only.
package org.eclipse.team.svn.core.connector;

/** The status of a working-copy entry. */
public class SVNEntryStatus {

	/** Status kinds, as in Subversive. */
	public static final class Kind {
		/** Does not exist. */
		public static final int NONE = 0;
		/** Exists, unchanged. */
		public static final int NORMAL = 1;
		/** Modified. */
		public static final int MODIFIED = 2;
		/** Scheduled for addition. */
		public static final int ADDED = 3;
		/** Scheduled for deletion. */
		public static final int DELETED = 4;
		/** Not under version control. */
		public static final int UNVERSIONED = 5;
		/** Under version control but missing. */
		public static final int MISSING = 6;
		/** Deleted and re-added. */
		public static final int REPLACED = 7;
		/** Merged from the repository. */
		public static final int MERGED = 8;
		/** In conflict. */
		public static final int CONFLICTED = 9;
		/** Obstructed by an item of another kind. */
		public static final int OBSTRUCTED = 10;
		/** Ignored. */
		public static final int IGNORED = 11;
		/** Incomplete directory. */
		public static final int INCOMPLETE = 12;
		/** Unversioned external. */
		public static final int EXTERNAL = 13;

		private Kind() {
		}
	}

	/** Local path of the entry. */
	public final String path;

	/** Status of the content. */
	public final int textStatus;

	/** Status of the properties. */
	public final int propStatus;

	/** Constructor. */
	public SVNEntryStatus(String path, int textStatus, int propStatus) {
		this.path = path;
		this.textStatus = textStatus;
		this.propStatus = propStatus;
	}
}
