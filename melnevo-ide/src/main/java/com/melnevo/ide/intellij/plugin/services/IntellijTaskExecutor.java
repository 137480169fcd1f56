/*
 * Runs plugin tasks as IntelliJ background processes, with at most one task running per TaskGroup.
 * From the task's interruption mode, execute decides whether to start the task now, to cancel the
 * group's current task and queue the new one, or to queue it behind the current one. When a
 * TaskRunner finishes, onFinished promotes the group's waiting runner, if there is one. Each
 * runner gets an indicator chosen by the task's visibility, and a cancel from either kind of
 * indicator is passed on to the task.
 */
package com.melnevo.ide.intellij.plugin.services;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.progress.impl.BackgroundableProcessIndicator;
import com.intellij.openapi.progress.util.AbstractProgressIndicatorExBase;
import com.melnevo.ide.commons.plugin.services.ETaskVisibility;
import com.melnevo.ide.commons.plugin.services.ITaskExecutor;
import com.melnevo.ide.commons.plugin.services.TaskBase;
import com.melnevo.ide.commons.plugin.services.TaskGroup;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * An {@link ITaskExecutor} which delegates to an {@link ProgressManager}, but also prevents multiple tasks of the
 * same group to run at the same time.
 */
public class IntellijTaskExecutor implements ITaskExecutor {

	private static final org.apache.logging.log4j.Logger LOGGER = LogManager.getLogger(IntellijTaskExecutor.class);
	private final ProgressManager progressManager;
	/**
	 * Holds at most one runner per group. An entry stays until that runner's onFinished has run,
	 * even after it was cancelled.
	 */
	private final Map<TaskGroup<?>, TaskRunner> runningTasks;
	/**
	 * Holds at most one queued runner per group. A newer put replaces the older runner, which then
	 * never runs.
	 */
	private final Map<TaskGroup<?>, TaskRunner> waitingTasks;
	private final Logger logger;

	public IntellijTaskExecutor() {
		this.progressManager = ProgressManager.getInstance();
		this.runningTasks = new HashMap<>();
		this.waitingTasks = new HashMap<>();
		this.logger = Logger.getInstance("#com.intellij.openapi.progress.Task");
	}

	@Override
	public synchronized void execute(TaskBase<?> task) {
		LOGGER.traceEntry(null, task);
		try {
			TaskGroup<?> taskGroup = task.getGroup();
			TaskRunner runner = new TaskRunner(task, taskGroup);

			// Example for WAIT: with A running, queuing B and then C leaves only C waiting, so C
			// starts when A finishes and B is dropped. CANCEL queues the same way when a task is
			// running, but first asks the running task to stop.
			switch (task.getInterruptionMode()) {
			case CANCEL:
				boolean cancelled = cancel(taskGroup);
				if (cancelled) {
					LOGGER.debug("Cancelled existing task of group {}", taskGroup);
					// register our runner as the next one to run once the cancelled one has finished
					waitingTasks.put(taskGroup, runner);
					return;
				}
				break;
			case WAIT:
				TaskRunner taskRunner = runningTasks.get(taskGroup);
				if (taskRunner != null) {
					waitingTasks.put(taskGroup, runner);
					return;
				}
				break;
			default:
				throw new UnsupportedOperationException(task.getInterruptionMode().name());
			}
			runningTasks.put(taskGroup, runner);
			executeTaskRunner(runner);
		} finally {
			LOGGER.traceExit();
		}
	}

	private void executeTaskRunner(TaskRunner runner) {
		// Scheduled on the event thread with ModalityState.any(), so the start is not held back
		// while a modal dialog is open. The process itself then runs asynchronously with the
		// chosen indicator.
		ApplicationManager.getApplication()
				.invokeLater(() -> progressManager.runProcessWithProgressAsynchronously(runner,
						createProgressIndicator(runner)), ModalityState.any());
	}

	/**
	 * Returns false when nothing is running in the group, which lets execute start the new task at
	 * once instead of queueing it.
	 */
	private synchronized boolean cancel(TaskGroup<?> key) {
		TaskRunner runner = runningTasks.get(key);
		if (runner == null) {
			return false;
		}
		runner.cancel();
		// the runner stays in runningTasks until it has finished
		return true;
	}

	/** Must be called after each task execution. */
	private synchronized void executeWaitingTaskForKey(TaskGroup<?> taskGroup) {
		// Runs on every finish, cancelled or not. The waiting runner is marked running before it
		// starts, so the group stays occupied and a concurrent execute queues rather than starting
		// a second task.
		runningTasks.remove(taskGroup);
		TaskRunner waitingRunner = waitingTasks.remove(taskGroup);
		if (waitingRunner != null) {
			runningTasks.put(taskGroup, waitingRunner);
			executeTaskRunner(waitingRunner);
		}
	}

	private class TaskRunner extends Task.Backgroundable {

		private final TaskBase<?> task;
		private final TaskGroup<?> taskGroup;

		private TaskRunner(TaskBase<?> task, TaskGroup<?> taskGroup) {
			super(null, task.getLabel(), true);
			this.task = task;
			this.taskGroup = taskGroup;
		}

		private void cancel() {
			if (!task.isCancelRequested()) {
				// only request cancel if not already done
				task.cancel();
			}
		}

		@Override
		public boolean shouldStartInBackground() {
			// OBVIOUS tasks start in the foreground; every other visibility starts in the
			// background.
			return task.getVisibility() != ETaskVisibility.OBVIOUS;
		}

		@Override
		public void run(@NonNull ProgressIndicator progressIndicator) {
			progressIndicator.setIndeterminate(true);
			progressIndicator.setText("Melnevo: " + task.getLabel() + "...");
			// The task runs on the progress thread. The indicator stays indeterminate because no
			// fraction is ever set here.
			task.start();
		}

		@Override
		public void onFinished() {
			executeWaitingTaskForKey(taskGroup);
		}

		@Override
		public void onThrowable(@NonNull Throwable e) {
			logger.error("An unexpected error occurred while executing " + task.getLabel(), e);
		}

	}

	private static ProgressIndicator createProgressIndicator(TaskRunner runner) {
		// INVISIBLE tasks get an indicator with no UI; every other visibility gets a
		// backgroundable progress indicator.
		if (runner.task.getVisibility() == ETaskVisibility.INVISIBLE) {
			return new InvisibleTaskIndicator(runner);
		} else {
			return new VisibleTaskIndicator(runner);
		}
	}

	private static class InvisibleTaskIndicator extends AbstractProgressIndicatorExBase {

		private final TaskRunner runner;

		private InvisibleTaskIndicator(TaskRunner runner) {
			this.runner = Objects.requireNonNull(runner);
		}

		@Override
		protected void onRunningChange() {
			super.onRunningChange();
			// Forwards a cancel of this indicator to the TaskBase through runner.cancel, which
			// skips tasks that have already been asked to stop.
			if (isCanceled()) {
				runner.cancel();
			}
		}
	}

	private static class VisibleTaskIndicator extends BackgroundableProcessIndicator {

		private final TaskRunner runner;

		private VisibleTaskIndicator(TaskRunner runner) {
			super(runner);
			this.runner = Objects.requireNonNull(runner);
		}

		@Override
		protected void onRunningChange() {
			super.onRunningChange();
			// Same forwarding as in the invisible indicator, covering a cancel made from the
			// visible progress UI.
			if (isCanceled()) {
				runner.cancel();
			}
		}
	}

}
