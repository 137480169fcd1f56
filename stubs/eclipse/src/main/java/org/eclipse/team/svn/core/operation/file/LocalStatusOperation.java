// Stand-in for Subversive org.eclipse.team.svn.core.operation.file.LocalStatusOperation: called members only.
// Without Subversive's SVN connector the operation fails with an error status.
package org.eclipse.team.svn.core.operation.file;

import java.io.File;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.team.svn.core.connector.SVNChangeStatus;
import org.eclipse.team.svn.core.operation.AbstractActionOperation;

/** Reads the local status of working-copy files. */
public class LocalStatusOperation extends AbstractActionOperation {

	/** The statuses read. */
	private final SVNChangeStatus[] statuses = new SVNChangeStatus[0];

	/** Constructor; without a connector the files are never read. */
	public LocalStatusOperation(File[] files, boolean recursive) {
		super("Local Status");
	}

	@Override
	protected void runImpl(IProgressMonitor monitor) throws Exception {
		throw new UnsupportedOperationException("No SVN connector is installed");
	}

	/** The statuses read. */
	public SVNChangeStatus[] getStatuses() {
		return statuses;
	}
}
