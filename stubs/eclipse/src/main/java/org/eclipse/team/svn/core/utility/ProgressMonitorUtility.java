// Stand-in for Subversive org.eclipse.team.svn.core.utility.ProgressMonitorUtility: called members only.
package org.eclipse.team.svn.core.utility;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.team.svn.core.operation.AbstractActionOperation;

/** Runs operations with a progress monitor. */
public final class ProgressMonitorUtility {

	private ProgressMonitorUtility() {
	}

	/** Runs the operation in the calling thread. */
	public static void doTaskExternal(AbstractActionOperation operation, IProgressMonitor monitor) {
		operation.run(monitor == null ? new NullProgressMonitor() : monitor);
	}
}
