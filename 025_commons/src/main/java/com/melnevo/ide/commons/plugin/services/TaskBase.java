package com.melnevo.ide.commons.plugin.services;

import com.melnevo.ide.commons.lang.ToStringHelpers;

import java.util.Objects;

/**
 * Implements the base functionality for implementing possibly interruptive tasks.
 */
public abstract class TaskBase {

	/** Token identifying this task (e.g. a resource). */
	private final Object token;

	/** Human readable name of the task, e.g. for UI. */
	private final String label;

	/** Desired visibility of the task. */
	private final ETaskVisibility visibility;

	/** Behavior when interrupted. */
	private final ETaskInterruptionMode interruptionMode;

	/**
	 * Flag for cancellation. This flag should be checked periodically during the execution of the
	 * task to be able to abort the task on time.
	 */
	private volatile boolean cancelRequested;

	/** The thread currently running the task, or null if not running. */
	private volatile Thread thread;

	/** Constructor. */
	protected TaskBase(Object token, String label) {
		this(token, label, ETaskVisibility.UNOBTRUSIVE, ETaskInterruptionMode.CANCEL);
	}

	/** Constructor. */
	protected TaskBase(Object token, String label, ETaskVisibility visibility) {
		this(token, label, visibility, ETaskInterruptionMode.CANCEL);
	}

	/** Constructor. */
	protected TaskBase(Object token, String label, ETaskVisibility visibility,
					   ETaskInterruptionMode interruptionMode) {
		this.cancelRequested = false;

		// A null token is replaced by a fresh object, so getToken never returns null and such a
		// task shares its token with no other task.
		if (token == null) {
			this.token = new Object();
		} else {
			this.token = token;
		}

		this.label = Objects.requireNonNull(label);
		this.visibility = Objects.requireNonNull(visibility);
		this.interruptionMode = Objects.requireNonNull(interruptionMode);

	}

	/** Executes the task. */
	public final void start() {
		// cancel may run before start; in that case run is skipped entirely.
		if (cancelRequested) {
			// The task has been interrupted before it was started
			return;
		}

		// The thread is recorded before run so that a cancel during run can interrupt this thread.
		thread = Thread.currentThread();
		try {
			this.run();
		} finally {
			thread = null;
		}
	}

	/** Executes the task. */
	abstract protected void run();

	/**
	 * Requests cancellation of this task. If the task has not started yet, it will not run. If it
	 * is already running, the thread executing it is interrupted.
	 */
	public final void cancel() {
		cancelRequested = true;

		// Before start no thread is recorded, so cancel only sets the flag, which start then
		// checks.
		Thread runningThread = thread;
		if (runningThread != null) {
			runningThread.interrupt();
		}
	}

	/**
	 * Returns <tt>true</tt> if this task was cancelled or interrupted.
	 */
	public final boolean isCancelRequested() {
		// Also true when the running thread was interrupted by other code without cancel being
		// called.
		Thread runningThread = thread;
		return cancelRequested || (runningThread != null && runningThread.isInterrupted());
	}

	/**
	 * Returns the token identifying this task (e.g. a resource).
	 */
	public final Object getToken() {
		return token;
	}

	/**
	 * Returns the human readable name of the task, e.g. for UI.
	 */
	public final String getLabel() {
		return label;
	}

	/**
	 * Returns the desired visibility of the task.
	 */
	public final ETaskVisibility getVisibility() {
		return visibility;
	}

	/**
	 * Returns behavior when interrupted.
	 */
	public final ETaskInterruptionMode getInterruptionMode() {
		return interruptionMode;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}

}
