package com.melnevo.ide.commons.plugin.services;

import com.melnevo.ide.commons.notification.ENotificationCause;
import com.melnevo.ide.commons.util.lang.IdeToStringHelpers;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;

/** Base class to wrap a long-running piece of work into something that can be cancelled. */
public abstract class TaskBase {

	/** A short, human readable description of the task. */
	private final String label;

	private final ENotificationCause cause;

	private final ETaskVisibility visibility;

	/** The token grouping this task with other tasks. */
	private final Object token;

	private final ETaskInterruptionMode interruptionMode;

	/** The thread currently running this task, or null when it is not running. */
	private volatile @Nullable Thread thread;

	/** Guards the hand-over of {@link #thread} between start() and cancel(). */
	private final Object threadLock = new Object();

	/** Indicates whether the cancellation/interruption has been requested. */
	private volatile boolean cancelRequested = false;

	protected TaskBase(String label, ENotificationCause cause,
					   ETaskVisibility visibility) {
		// Tasks built with this constructor get their own token and the CANCEL interruption mode.
		this(label, cause, visibility, null, ETaskInterruptionMode.CANCEL);
	}

	protected TaskBase(String label, ENotificationCause cause,
					   ETaskVisibility visibility, @Nullable Object token) {
		this(label, cause, visibility, token, ETaskInterruptionMode.CANCEL);
	}

	protected TaskBase(String label, ENotificationCause cause,
					   ETaskVisibility visibility, @Nullable Object token,
					   ETaskInterruptionMode interruptionMode) {
		this.label = Objects.requireNonNull(label);
		this.cause = Objects.requireNonNull(cause);
		this.visibility = Objects.requireNonNull(visibility);
		// A fresh object per task means a task given no token is grouped with no other task.
		if (token == null) {
			this.token = new Object();
		} else {
			this.token = token;
		}
		this.interruptionMode = Objects.requireNonNull(interruptionMode);
	}

	/** Starts executing the work represented by this task in a blocking manner. */
	public final void start() {
		// A task cancelled before start never runs. cancel() had no thread to interrupt at that
		// point.
		synchronized (threadLock) {
			if (cancelRequested) {
				return;
			}
			// Recorded before run() so that a cancel() during the work interrupts this thread.
			thread = Thread.currentThread();
		}
		try {
			run();
		} finally {
			synchronized (threadLock) {
				thread = null;
			}
		}
	}

	/**
	 * Runs the task-specific piece of work in a blocking manner. It is called via {@link #start()}.
	 */
	protected abstract void run();

	/** Interrupts the execution of this task. */
	public final void cancel() {
		synchronized (threadLock) {
			cancelRequested = true;
			Thread t = thread;
			if (t != null) {
				t.interrupt();
			}
		}
	}

	/** Indicates whether cancellation has been requested. */
	public final boolean isCancelRequested() {
		// Also true when the running thread was interrupted by something other than cancel().
		Thread t = thread;
		return cancelRequested || (t != null && t.isInterrupted());
	}

	/** Returns a short, human readable description of the task. */
	public final String getLabel() {
		return label;
	}

	public final ENotificationCause getCause() {
		return cause;
	}

	public final ETaskVisibility getVisibility() {
		return visibility;
	}

	public final Object getToken() {
		return token;
	}

	public final ETaskInterruptionMode getInterruptionMode() {
		return interruptionMode;
	}

	@Override
	public String toString() {
		return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
	}

}
