/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.progress.Task, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.progress;

import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A task run with a progress indicator. */
public abstract class Task {

	private final @Nullable Project project;
	private final String title;
	private final boolean canBeCancelled;

	/** Creates a task. */
	protected Task(@Nullable Project project, @NotNull String title, boolean canBeCancelled) {
		this.project = project;
		this.title = title;
		this.canBeCancelled = canBeCancelled;
	}

	/** The task's work. */
	public abstract void run(@NotNull ProgressIndicator indicator);

	/** Called when the run finished, also after failure or cancellation. */
	public void onFinished() {
	}

	/** Called when the run threw. */
	public void onThrowable(@NotNull Throwable error) {
	}

	/** The title. */
	public final @NotNull String getTitle() {
		return title;
	}

	/** The project, if any. */
	public final @Nullable Project getProject() {
		return project;
	}

	/** Whether cancellable. */
	public final boolean isCancellable() {
		return canBeCancelled;
	}

	/** A task run in the background. */
	public abstract static class Backgroundable extends Task {

		/** Creates a background task. */
		public Backgroundable(@Nullable Project project, @NotNull String title, boolean canBeCancelled) {
			super(project, title, canBeCancelled);
		}

		/** Whether it starts in the background rather than in a dialog. */
		public boolean shouldStartInBackground() {
			return true;
		}
	}
}
