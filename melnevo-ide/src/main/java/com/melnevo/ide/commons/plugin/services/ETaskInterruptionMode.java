package com.melnevo.ide.commons.plugin.services;

/**
 * What happens when a task is executed while another task of the same {@link TaskGroup} is still running.
 */
public enum ETaskInterruptionMode {

	/** The running task is cancelled and the new task runs once it has finished. */
	CANCEL,

	/** The new task waits until the running task has finished. */
	WAIT
}
