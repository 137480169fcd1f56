package com.melnevo.ide.commons.plugin.services;

import com.melnevo.commons.lang.ToStringHelpers;

import java.util.Objects;

/**
 * Base class for all tasks. A task encapsulates a single unit of work that can be cancelled.
 * <p>
 * This class's implementation of equals() and hashCode() are intentionally not overridden. As tasks may be accessed
 * from separate threads, equals() and hashCode() in particular need to be thread-safe. Equality and identity are the
 * same.
 * </p>
 */
public abstract class TaskBase {

	private final ETaskVisibility visibility;

	private final ETaskInterruptionMode interruptionMode;

	private final Object token;

	private final String label;

	/**
	 * This is set by start() on the thread that runs the task and stays null until then, so a
	 * cancel before start only sets the flag.
	 */
	private volatile Thread thread;

	/**
	 * This is volatile because cancel() is normally called from another thread than the one
	 * checking the flag.
	 */
	private volatile boolean cancelRequested;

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

		// Without a token, each task gets its own fresh object, so its token matches no other
		// task.
		if (token == null) {
			this.token = new Object();
		} else {
			this.token = token;
		}
		this.label = Objects.requireNonNull(label);
		this.visibility = Objects.requireNonNull(visibility);
		this.interruptionMode = Objects.requireNonNull(interruptionMode);
	}

	/**
	 * Starts the task unless it has already been cancelled. Re-implement
	 * {@link #run()} to define the actual work performed by the task.
	 */
	public final void start() {
		// A task cancelled before start never runs and never records a thread.
		if (this.cancelRequested) {
			return;
		}
		// The thread is recorded before run() so that a cancel() during run() can interrupt it.
		this.thread = Thread.currentThread();
		try {
			this.run();
		} finally {
			this.thread = null;
		}
	}

	/**
	 * Performs the actual work of the implementing task. This is called by
	 * {@link #start()}.
	 */
	protected abstract void run();

	/**
	 * Cancels the task. This sets the internal cancelRequested-flag and
	 * interrupts the thread.
	 * <p>
	 * The task should regularly call {@link #isCancelRequested()} in order to
	 * break in a timely manner.
	 */
	public final void cancel() {
		this.cancelRequested = true;
		Thread runningThread = this.thread;
		if (runningThread != null) {
			runningThread.interrupt();
		}
	}

	/**
	 * Returns <code>true</code> to signal the task to cancel itself. Also returns
	 * <code>true</code>, if the thread of this task has been interrupted.
	 */
	public final boolean isCancelRequested() {
		// An interrupt from any source counts as a cancel request, but only after start() has
		// recorded a thread.
		Thread runningThread = this.thread;
		return this.cancelRequested || runningThread != null && runningThread.isInterrupted();
	}

	/**
	 * Returns the token associated with this task. If none was given, a fresh
	 * object is used. This token can be used to retrieve, cancel or wait for this task.
	 */
	public final Object getToken() {
		return this.token;
	}

	/**
	 * Returns the label describing this task.
	 */
	public final String getLabel() {
		return this.label;
	}

	/**
	 * @return the visibility
	 */
	public final ETaskVisibility getVisibility() {
		return this.visibility;
	}

	/**
	 * @return the interruptionMode
	 */
	public final ETaskInterruptionMode getInterruptionMode() {
		return this.interruptionMode;
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
