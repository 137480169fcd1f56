package com.melnevo.ide.intellij.plugin.services;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.progress.impl.BackgroundableProcessIndicator;
import com.intellij.openapi.progress.util.AbstractProgressIndicatorExBase;
import com.melnevo.ide.commons.plugin.services.ETaskVisibility;
import com.melnevo.ide.commons.plugin.services.ITaskExecutor;
import com.melnevo.ide.commons.plugin.services.TaskBase;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.jetbrains.annotations.NotNull;

/**
 * Wrapper around {@link ProgressManager} that runs {@link TaskBase tasks} keyed by their token and type. Only one task
 * (of a type for a token) can run at a time, a maximum of one further task (of a type for a token) can be waiting to
 * run. A newer waiting task replaces an older one.
 */
public class IntellijTaskExecutor implements ITaskExecutor {

	private static final Logger LOGGER = LogManager.getLogger(IntellijTaskExecutor.class);

	private final ProgressManager progressManager;

	/**
	 * The tasks currently running, keyed by compound key.
	 */
	private final Map<ImmutablePair<Object, Class<? extends TaskBase>>, TaskRunner> runningTasks;

	/**
	 * The tasks can be at most one task per compound key waiting (for execution) at a time. If a task comes when
	 * another one is waiting for the same compound key, the older task gets discarded.
	 */
	private final Map<ImmutablePair<Object, Class<? extends TaskBase>>, TaskRunner> waitingTasks;

	public IntellijTaskExecutor() {
		this.progressManager = ProgressManager.getInstance();
		this.runningTasks = new HashMap<>();
		this.waitingTasks = new HashMap<>();
	}

	@Override
	public synchronized void execute(TaskBase task) {
		LOGGER.traceEntry(null, task);
		try {
			// The key combines the token with the concrete task class, so tasks of different
			// classes with the same token run independently.
			ImmutablePair<Object, Class<? extends TaskBase>> key = new ImmutablePair<>(task.getToken(), task.getClass());

			TaskRunner runner = new TaskRunner(task, key);

			// If a task is running for the key, it is only asked to cancel. The new task waits
			// until the running one finishes, and put replaces any older waiting task.
			if (cancel(key)) {
				LOGGER.debug("Cancelled existing task for key {}", key);
				// we cancelled the existing task, so we just wait for it to finish to run the new one
				waitingTasks.put(key, runner);
				return;
			}
			// Registered as running before it starts, so a concurrent execute for the same key
			// cancels and queues instead of starting a duplicate.
			runningTasks.put(key, runner);
			executeTaskRunner(runner);
		} finally {
			LOGGER.traceExit();
		}
	}

	/** Executes the given runner. */
	private void executeTaskRunner(TaskRunner runner) {
		// Always starts later on the UI thread, even while a modal dialog is open, so execute
		// returns before the task starts.
		ApplicationManager.getApplication().invokeLater(() -> progressManager
				.runProcessWithProgressAsynchronously(runner, createProgressIndicator(runner)), ModalityState.any());
	}

	/**
	 * Cancels the task for the given key.
	 *
	 * @return Whether there was a cancelled task (true) or not (false)
	 */
	private synchronized boolean cancel(ImmutablePair<Object, Class<? extends TaskBase>> key) {
		TaskRunner existingTask = runningTasks.get(key);
		if (existingTask == null) {
			return false;
		}
		// This only requests cancellation. The task keeps the key until onFinished runs.
		existingTask.cancel();
		return true;
	}

	/** Removes the running task for the key and runs a waiting task for the key, if any is available. */
	private synchronized void executeWaitingTaskForKey(ImmutablePair<Object, Class<? extends TaskBase>> key) {
		// Promotes the waiting task to running before starting it, keeping at most one running
		// task per key.
		runningTasks.remove(key);
		TaskRunner waitingTask = waitingTasks.remove(key);
		if (waitingTask != null) {
			runningTasks.put(key, waitingTask);
			executeTaskRunner(waitingTask);
		}
	}

	/** Creates a progress indicator for the given task. */
	private static ProgressIndicator createProgressIndicator(@NotNull TaskRunner runner) {
		// Invisible tasks get a non-UI indicator. All others get a background indicator tied to
		// the runner.
		if (ETaskVisibility.INVISIBLE.equals(runner.task.getVisibility())) {
			return new InvisibleTaskIndicator(runner);
		}

		return new VisibleTaskIndicator(runner);
	}

	/**
	 * {@link Task.Backgroundable} wrapper that allows checking what kind of task we want started ({@link TaskBase}).
	 */
	private class TaskRunner extends Task.Backgroundable {

		/** Same logger as used in {@link ProgressRunner}, see {@link Task.Backgroundable#onThrowable(Throwable)} */
		private final com.intellij.openapi.diagnostic.Logger logger = com.intellij.openapi.diagnostic.Logger
				.getInstance("#com.intellij.openapi.progress.Task");

		private final TaskBase task;
		private final ImmutablePair<Object, Class<? extends TaskBase>> key;

		private TaskRunner(TaskBase task, ImmutablePair<Object, Class<? extends TaskBase>> key) {
			// No project, and cancellable, so the user can stop visible tasks.
			super(null, task.getLabel(), true);
			this.task = task;
			this.key = key;
		}

		/** Cancels the task. */
		private void cancel() {
			// Avoids cancelling a task a second time.
			if (!task.isCancelRequested()) {
				task.cancel();
			}
		}

		@Override
		public boolean shouldStartInBackground() {
			// Only OBVIOUS tasks start in the foreground.
			return !ETaskVisibility.OBVIOUS.equals(task.getVisibility());
		}

		@Override
		public void run(@NotNull ProgressIndicator progressIndicator) {
			progressIndicator.setIndeterminate(true);
			task.start();
		}

		@Override
		public void onFinished() {
			// The platform calls this after run ends, also after cancellation or an error, which
			// keeps the per-key queue moving.
			executeWaitingTaskForKey(key);
		}

		@Override
		public void onThrowable(@NotNull Throwable error) {
			// Logs under the same category the default Task handler uses.
			logger.error("An unexpected error occurred while executing " + task.getLabel(), error);
		}
	}

	/** {@link AbstractProgressIndicatorExBase} subclass that calls {@link TaskRunner#cancel()} when canceled. */
	private static class InvisibleTaskIndicator extends AbstractProgressIndicatorExBase {

		/** The runner to cancel when we get cancelled. */
		private final TaskRunner runner;

		private InvisibleTaskIndicator(@NotNull TaskRunner runner) {
			this.runner = runner;
		}

		@Override
		protected void onRunningChange() {
			super.onRunningChange();
			// Forwards an indicator cancel (such as the user pressing stop) to the task itself.
			if (isCanceled()) {
				this.runner.cancel();
			}
		}
	}

	/** {@link BackgroundableProcessIndicator} subclass that calls {@link TaskRunner#cancel()} when canceled. */
	private static class VisibleTaskIndicator extends BackgroundableProcessIndicator {

		/** The runner to cancel when we get cancelled. */
		private final TaskRunner runner;

		private VisibleTaskIndicator(@NotNull TaskRunner runner) {
			super(runner);
			this.runner = runner;
		}

		@Override
		protected void onRunningChange() {
			super.onRunningChange();
			if (isCanceled()) {
				this.runner.cancel();
			}
		}
	}
}
