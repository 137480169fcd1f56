/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.progress.impl.BackgroundableProcessIndicator, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.progress.impl;

import com.intellij.openapi.progress.Task;
import com.intellij.openapi.progress.util.AbstractProgressIndicatorExBase;

import org.jetbrains.annotations.NotNull;

/** The indicator of a task shown in the status bar. */
public class BackgroundableProcessIndicator extends AbstractProgressIndicatorExBase {

	private final Task.Backgroundable task;

	/** Creates the indicator of a task. */
	public BackgroundableProcessIndicator(@NotNull Task.Backgroundable task) {
		this.task = task;
		setText(task.getTitle());
	}

	/** The task. */
	public Task.Backgroundable getTask() {
		return task;
	}
}
