package com.melnevo.ide.cli.plugin.services;

import com.melnevo.ide.commons.plugin.services.ITaskExecutor;
import com.melnevo.ide.commons.plugin.services.TaskBase;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * {@link ITaskExecutor} implementation that runs tasks directly.
 * Useful for the CLI plugins.
 */
public class MelnevoCliTaskExecutor implements ITaskExecutor {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Executes the given task synchronously by calling its {@link TaskBase#start()} method.
	 *
	 * @param task to execute.
	 */
	@Override
	public void execute(TaskBase task) {
		LOGGER.traceEntry(null, task);

		LOGGER.debug("Executing '{}' task.", task.getLabel());
		// Runs on the caller's thread: execute returns only after start() does, and exceptions
		// from start() propagate to the caller.
		task.start();

		LOGGER.traceExit();
	}

}
