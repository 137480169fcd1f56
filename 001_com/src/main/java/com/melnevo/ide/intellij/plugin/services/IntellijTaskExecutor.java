package com.melnevo.ide.intellij.plugin.services;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.progress.impl.BackgroundableProcessIndicator;
import com.intellij.openapi.progress.util.AbstractProgressIndicatorExBase;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.plugin.services.ETaskVisibility;
import com.melnevo.ide.commons.plugin.services.ITaskExecutor;
import com.melnevo.ide.commons.plugin.services.TaskBase;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.lib.commons.collections.ImmutablePair;
import org.jetbrains.annotations.NotNull;

public class IntellijTaskExecutor implements ITaskExecutor {

	private final ProgressManager progressManager = ProgressManager.getInstance();
	/**
	 * Keys combine the task token with the task class, so at most one runner per key is running
	 * and at most one is waiting.
	 */
	private final Map<ImmutablePair<Object, Class<? extends TaskBase>>, TaskRunner> runningTasks = new HashMap<>();
	private final Map<ImmutablePair<Object, Class<? extends TaskBase>>, TaskRunner> waitingTasks = new HashMap<>();
	private final INotificationService notificationService;

	public IntellijTaskExecutor(INotificationService notificationService) {
		this.notificationService = notificationService;
	}

	@Override
	synchronized public void execute(TaskBase task) {
		notificationService.info(String.format("Task %s scheduled for execution", task.getClass().getSimpleName()));
		// Tasks of the same class with an equal token share a key and therefore supersede each
		// other.
		ImmutablePair<Object, Class<? extends TaskBase>> key = new ImmutablePair<>(task.getToken(), task.getClass());
		TaskRunner runner = new TaskRunner(task, key);
		if (cancel(key)) {
			/*
			 * A task with the same key is still running and has been asked to cancel. We therefore queue the new task runner
			 * until the running one has finished.
			 */
			waitingTasks.put(key, runner);
			return;
		}
		runningTasks.put(key, runner);
		executeTaskRunner(runner);
	}

	private void executeTaskRunner(TaskRunner runner) {
		// Started later on the UI thread; ModalityState.any() lets the task start even while a
		// modal dialog is open.
		ApplicationManager.getApplication().invokeLater(() -> progressManager.runProcessWithProgressAsynchronously(runner,
				createProgressIndicator(runner)), ModalityState.any());
	}

	/**
	 * Attempts to cancel the running task for the given key
	 *
	 * @return true if a task for the key was running, false otherwise
	 */
	synchronized private boolean cancel(ImmutablePair<Object, Class<? extends TaskBase>> key) {
		TaskRunner runner = runningTasks.get(key);
		if (runner == null) {
			return false;
		}
		// The entry stays in runningTasks until onFinished, so later submissions keep queueing
		// behind it.
		runner.cancel();
		return true;
	}

	/**
	 * Takes the waiting task runner if one existed for the key, updates the list of runningTasks and then schedules the task for execution
	 */
	synchronized private void executeWaitingTaskForKey(ImmutablePair<Object, Class<? extends TaskBase>> key) {
		// Runs on every finish, including after cancellation, so a queued runner is always
		// promoted.
		runningTasks.remove(key);
		TaskRunner waitingRunner = waitingTasks.remove(key);
		if (waitingRunner != null) {
			runningTasks.put(key, waitingRunner);
			executeTaskRunner(waitingRunner);
		}
	}

	private static ProgressIndicator createProgressIndicator(@NotNull TaskRunner runner) {
		if (ETaskVisibility.INVISIBLE.equals(runner.task.getVisibility())) {
			return new InvisibleTaskIndicator(runner);
		}
		return new VisibleTaskIndicator(runner);
	}

	/**
	 * Runs the {@link TaskBase#start()} method and, once finished, schedules a waiting task for the same key
	 */
	private class TaskRunner extends Task.Backgroundable {

		private final Logger logger = Logger.getInstance("#com.intellij.openapi.progress.Task");

		private final TaskBase task;
		private final ImmutablePair<Object, Class<? extends TaskBase>> key;

		private TaskRunner(TaskBase task, ImmutablePair<Object, Class<? extends TaskBase>> key) {
			// Null project and cancellable, so the user can cancel it from the progress UI.
			super(null, task.getLabel(), true);
			this.task = task;
			this.key = key;
		}

		private void cancel() {
			// Forwards the cancel request only once, even if both the executor and the indicator
			// request it.
			if (!this.task.isCancelRequested()) {
				this.task.cancel();
			}
		}

		@Override
		public boolean shouldStartInBackground() {
			// Only OBVIOUS tasks start in the foreground; all others start in the background.
			return !ETaskVisibility.OBVIOUS.equals(task.getVisibility());
		}

		@Override
		public void run(@NotNull ProgressIndicator progressIndicator) {
			// Indeterminate because the task reports no progress fraction.
			progressIndicator.setIndeterminate(true);
			task.start();
		}

		@Override
		public void onFinished() {
			executeWaitingTaskForKey(key);
		}

		@Override
		public void onThrowable(@NotNull Throwable e) {
			logger.error("An unexpected error occurred while executing " + this.task.getLabel(), e);
		}
	}

	private static class VisibleTaskIndicator extends BackgroundableProcessIndicator {

		private final TaskRunner runner;

		private VisibleTaskIndicator(@NotNull TaskRunner runner) {
			super(runner);
			this.runner = runner;
		}

		@Override
		protected void onRunningChange() {
			super.onRunningChange();
			// Propagates a user cancel from the progress UI to the task itself.
			if (this.isCanceled()) {
				this.runner.cancel();
			}
		}
	}

	/**
	 * Container class that provides notifications for the invisible tasks if they were canceled by the user
	 */
	private static class InvisibleTaskIndicator extends AbstractProgressIndicatorExBase {

		private final TaskRunner runner;

		private InvisibleTaskIndicator(@NotNull TaskRunner runner) {
			super();
			this.runner = runner;
		}

		@Override
		protected void onRunningChange() {
			super.onRunningChange();
			if (this.isCanceled()) {
				this.runner.cancel();
			}
		}
	}

}
