package com.melnevo.ide.eclipse.vcs.subversive;

import java.io.File;
import java.util.Arrays;
import org.eclipse.team.svn.core.connector.SVNChangeStatus;
import org.eclipse.team.svn.core.operation.file.LocalStatusOperation;

/**
 * A {@link LocalStatusOperation} whose statuses can be limited to the entries under version control, so that their
 * revisions are meaningful.
 */
public class EnhancedLocalStatusOperation extends LocalStatusOperation {

	private final boolean versionedOnly;

	/**
	 * Constructor.
	 *
	 * @param versionedOnly whether unversioned, ignored and non-existing entries are left out of
	 *                      {@link #getStatuses()}
	 */
	public EnhancedLocalStatusOperation(File[] files, boolean recursive, boolean versionedOnly) {
		super(files, recursive);
		this.versionedOnly = versionedOnly;
	}

	@Override
	public SVNChangeStatus[] getStatuses() {
		SVNChangeStatus[] statuses = super.getStatuses();
		if (!versionedOnly || statuses == null) {
			return statuses;
		}
		return Arrays.stream(statuses).filter(SubversiveStatusUtils::isManaged).toArray(SVNChangeStatus[]::new);
	}
}
