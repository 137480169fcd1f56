/*
 * Runs tasks as Eclipse background jobs and keeps at most one job active per task group. execute
 * either starts a job at once or, if the group already has a running job, optionally cancels it
 * and parks the new job as the group's single waiting job. The done listener that start installs
 * calls finished, which frees the group and starts the parked job. Both maps are shared state, and
 * every method that touches them synchronizes on the executor.
 */
package com.melnevo.ide.eclipse.plugin.services;

import com.melnevo.ide.commons.plugin.services.ETaskVisibility;
import com.melnevo.ide.commons.plugin.services.ITaskExecutor;
import com.melnevo.ide.commons.plugin.services.TaskBase;
import com.melnevo.ide.commons.plugin.services.TaskGroup;
import java.util.HashMap;
import java.util.Map;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;

/**
 * Runs tasks as Eclipse {@link Job}s. Per {@link TaskGroup} one task runs at a time: a new task either cancels the
 * running one (interruption mode CANCEL) or waits for it (WAIT), and starts when it has finished; a later waiting task
 * replaces an earlier one.
 */
public class EclipseTaskExecutor implements ITaskExecutor {

	/**
	 * Maps a group to its scheduled job. The entry lives from start until that job's done event.
	 */
	private final Map<TaskGroup<?>, TaskJob> runningJobs = new HashMap<>();

	/**
	 * Holds at most one pending job per group, and put overwrites it: if A runs and B and C arrive
	 * with WAIT, only C runs after A.
	 */
	private final Map<TaskGroup<?>, TaskJob> waitingJobs = new HashMap<>();

	@Override
	public synchronized void execute(TaskBase<?> task) {
		TaskGroup<?> group = task.getGroup();
		TaskJob job = new TaskJob(task);
		TaskJob running = runningJobs.get(group);
		if (running != null) {
			switch (task.getInterruptionMode()) {
			case CANCEL:
				running.cancelTask();
				break;
			case WAIT:
				break;
			default:
				throw new UnsupportedOperationException(task.getInterruptionMode().name());
			}
			// Even with CANCEL the new job waits, because the cancelled job still has to finish
			// and fire done before the group is free.
			waitingJobs.put(group, job);
			return;
		}
		start(group, job);
	}

	private synchronized void start(TaskGroup<?> group, TaskJob job) {
		runningJobs.put(group, job);
		// done fires however the job ends, including by cancellation, so finished always gets to
		// chain the next job.
		job.addJobChangeListener(new JobChangeAdapter() {
			@Override
			public void done(IJobChangeEvent event) {
				finished(group);
			}
		});
		job.schedule();
	}

	private synchronized void finished(TaskGroup<?> group) {
		runningJobs.remove(group);
		// The waiting job is removed before start, so it cannot be started a second time.
		TaskJob waiting = waitingJobs.remove(group);
		if (waiting != null) {
			start(group, waiting);
		}
	}

	/** A job running one task. */
	private static final class TaskJob extends Job {

		private final TaskBase<?> task;

		private TaskJob(TaskBase<?> task) {
			super("Melnevo: " + task.getLabel());
			this.task = task;
			// OBVIOUS tasks become user jobs and INVISIBLE ones system jobs hidden from progress
			// views; any other visibility sets neither flag.
			setUser(task.getVisibility() == ETaskVisibility.OBVIOUS);
			setSystem(task.getVisibility() == ETaskVisibility.INVISIBLE);
		}

		private void cancelTask() {
			// The check avoids a second cancel on the task, since Job.cancel below may also lead
			// to canceling, which makes the same check.
			if (!task.isCancelRequested()) {
				task.cancel();
			}
			cancel();
		}

		@Override
		protected void canceling() {
			// Passes a cancellation from outside, such as the stop button in the progress view, on
			// to the task.
			if (!task.isCancelRequested()) {
				task.cancel();
			}
		}

		@Override
		protected IStatus run(IProgressMonitor monitor) {
			task.start();
			// The monitor is not consulted; the outcome reflects only whether the task was asked
			// to cancel.
			return task.isCancelRequested() ? Status.CANCEL_STATUS : Status.OK_STATUS;
		}
	}
}
