// Stand-in for Subversive org.eclipse.team.svn.core.connector.SVNEntryInfo: called members only.
package org.eclipse.team.svn.core.connector;

/** The "svn info" of a working-copy entry. */
public class SVNEntryInfo {

	/** URL of the entry in the repository. */
	public final String url;

	/** Root URL of the repository. */
	public final String reposRootUrl;

	/** Whether working-copy information is present. */
	public final boolean hasWcInfo;

	/** Root directory of the working copy. */
	public final String wcRoot;

	/** Constructor. */
	public SVNEntryInfo(String url, String reposRootUrl, boolean hasWcInfo, String wcRoot) {
		this.url = url;
		this.reposRootUrl = reposRootUrl;
		this.hasWcInfo = hasWcInfo;
		this.wcRoot = wcRoot;
	}
}
