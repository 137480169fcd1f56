package com.melnevo.ide.commons.plugin.services;

/**
 * Callback that a task calls with its result, or when it fails.
 *
 * @param <T> the type of the task's result.
 */
public interface ITaskCallback<T> extends ITaskErrorCallback {

	/** Called with the result when the task succeeded. */
	void success(T result);
}
