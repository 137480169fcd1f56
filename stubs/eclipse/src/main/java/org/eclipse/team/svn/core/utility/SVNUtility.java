// Stand-in for Subversive org.eclipse.team.svn.core.utility.SVNUtility: called members only.
// Without Subversive's SVN connector no working copy is known, so the info is null.
package org.eclipse.team.svn.core.utility;

import java.io.File;
import org.eclipse.team.svn.core.connector.SVNEntryInfo;

/** SVN helpers. */
public final class SVNUtility {

	private SVNUtility() {
	}

	/** The "svn info" of a local path, or null if it cannot be read. */
	public static SVNEntryInfo getSVNInfo(File file) {
		return null;
	}
}
