package com.melnevo.ide.commons.plugin.services;

import com.melnevo.ide.commons.notification.ENotificationCause;
import com.melnevo.ide.commons.util.lang.IdeToStringHelpers;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A abstract base class for background tasks. Subclass this and implement the {@link #run()} method to perform
 * arbitrary work in the background.
 * <p>
 * A background task belongs to a {@link TaskGroup}. See the
 * {@link #TaskBase(String, ENotificationCause, ETaskVisibility, Object)} for how this works in detail.
 */
public abstract class TaskBase<T> {

	private final String label;

	private final ENotificationCause cause;

	private final ETaskVisibility visibility;

	private final TaskGroup<T> group;

	private final ETaskInterruptionMode interruptionMode;

	/**
	 * This is set only by start() and is null before and after run(). A cancel() outside run()
	 * therefore only raises the flag.
	 */
	private volatile @Nullable Thread thread;

	/** Guards clearing {@link #thread} against a concurrent cancel(). */
	private final Object threadLock = new Object();

	/**
	 * This is volatile because cancel() may run on another thread than the one inside run(), and
	 * that thread must see the flag.
	 */
	private volatile boolean cancelRequested = false;

	/**
	 * Creates a new background task.
	 *
	 * @param label      Human readable name of the background task
	 * @param cause      Cause code for unexpected exceptions inside the background task
	 * @param visibility Specifies whether the background task should be visible in the IDE, e.g. as a progress
	 *                   bar. During development, this should <b>always</b> be set to visible, for an easier time
	 *                   debugging.
	 *                   Only once the implementation is complete and thoroughly tested, can it make sense to
	 *                   turn the visibility off.
	 */
	protected TaskBase(String label, ENotificationCause cause, ETaskVisibility visibility) {
		// No token and interruption mode CANCEL are the defaults for plain tasks.
		this(label, cause, visibility, null, ETaskInterruptionMode.CANCEL);
	}

	/**
	 * Same as {@link #TaskBase(String, ENotificationCause, ETaskVisibility)}, but the created task belongs to a certain
	 * <b>task group</b>. The created group is defined by the task's class (plus the <i>{@code token}</i>).
	 *
	 * @param token An optional token which is used to further discriminate between {@link TaskGroup}s.
	 */
	protected TaskBase(String label, ENotificationCause cause, ETaskVisibility visibility, @Nullable T token) {
		this(label, cause, visibility, token, ETaskInterruptionMode.CANCEL);
	}

	protected TaskBase(String label, ENotificationCause cause, ETaskVisibility visibility, @Nullable T token,
					   ETaskInterruptionMode interruptionMode) {
		this.label = Objects.requireNonNull(label);
		this.cause = Objects.requireNonNull(cause);
		this.visibility = Objects.requireNonNull(visibility);
		// The group is keyed on the runtime subclass, not TaskBase. Instances of one subclass with
		// equal tokens end up in groups built from identical inputs.
		this.group = new TaskGroup<>(getClass(), token);
		this.interruptionMode = Objects.requireNonNull(interruptionMode);
	}

	/**
	 * Starts calling {@link #run()} in the current thread.
	 */
	public final void start() {
		// A task cancelled before it starts never calls run().
		if (cancelRequested) {
			return;
		}

		// The thread is recorded before run() so that a cancel() during run() can interrupt it.
		this.thread = Thread.currentThread();
		try {
			run();
		} finally {
			synchronized (threadLock) {
				this.thread = null;
			}
		}
	}

	/**
	 * Runs the background task action.
	 */
	protected abstract void run();

	/**
	 * Requests to cancel the background task.
	 */
	public final void cancel() {
		synchronized (threadLock) {
			cancelRequested = true;
			Thread runningThread = thread;
			if (runningThread != null) {
				// If start() has not recorded its thread yet, no interrupt is sent. The flag alone
				// then makes isCancelRequested() return true.
				runningThread.interrupt();
			}
		}
	}

	/**
	 * Returns whether {@link #cancel()} has been called or the thread invoking {@link #start()} has been interrupted
	 * some other way.
	 */
	public final boolean isCancelRequested() {
		// Thread#isInterrupted does not clear the interrupt status, so polling this repeatedly
		// leaves it intact for blocking calls.
		Thread runningThread = thread;
		return cancelRequested || (runningThread != null && runningThread.isInterrupted());
	}

	public final String getLabel() {
		return label;
	}

	public final ENotificationCause getCause() {
		return cause;
	}

	public final ETaskVisibility getVisibility() {
		return visibility;
	}

	public final TaskGroup<T> getGroup() {
		return group;
	}

	public final ETaskInterruptionMode getInterruptionMode() {
		return interruptionMode;
	}

	@Override
	public String toString() {
		return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
	}

}
