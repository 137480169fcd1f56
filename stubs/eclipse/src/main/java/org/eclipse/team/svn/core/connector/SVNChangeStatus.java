// Stand-in for Subversive org.eclipse.team.svn.core.connector.SVNChangeStatus: called members only.
package org.eclipse.team.svn.core.connector;

/** The status of a working-copy entry with its revision. */
public class SVNChangeStatus extends SVNEntryStatus {

	/** Revision of the entry. */
	public final long revision;

	/** Constructor. */
	public SVNChangeStatus(String path, int textStatus, int propStatus, long revision) {
		super(path, textStatus, propStatus);
		this.revision = revision;
	}
}
