package com.melnevo.ide.commons.plugin.services;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Callback that a task calls when it fails.
 */
@FunctionalInterface
public interface ITaskErrorCallback {

	/**
	 * Called when the task failed.
	 *
	 * @param exception the cause of the failure, or {@code null} if the failure has no exception (e.g. when the task
	 *                  was cancelled or the failure has already been reported).
	 */
	void error(@Nullable Throwable exception);
}
