// Stand-in for Subversive org.eclipse.team.svn.core.operation.AbstractActionOperation: called members only.
package org.eclipse.team.svn.core.operation;

import java.util.Objects;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/** An SVN operation that records its execution state and status. */
public abstract class AbstractActionOperation {

	/** Execution state: finished without error. */
	public static final int OK = 0;

	/** Execution state: failed. */
	public static final int ERROR = 1;

	private final String name;

	private int executionState = OK;

	private IStatus status = Status.OK_STATUS;

	/** Constructor. */
	protected AbstractActionOperation(String name) {
		this.name = Objects.requireNonNull(name);
	}

	/** Runs the operation, recording failures in the status. */
	public final void run(IProgressMonitor monitor) {
		try {
			runImpl(monitor);
		} catch (Exception e) {
			executionState = ERROR;
			status = Status.error(name + ": " + e.getMessage(), e);
		}
	}

	/** The work of the operation. */
	protected abstract void runImpl(IProgressMonitor monitor) throws Exception;

	/** {@link #OK} or {@link #ERROR}. */
	public int getExecutionState() {
		return executionState;
	}

	/** The status of the last run. */
	public IStatus getStatus() {
		return status;
	}
}
