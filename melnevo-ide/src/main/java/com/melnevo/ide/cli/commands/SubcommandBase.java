/*
 * Base for subcommands that run against a service registry and map the outcome to an exit code.
 * call has the subclass build the registry and then do its work with it. It returns 1 if the
 * notification service recorded an error or the subclass reports command errors, and 0 otherwise.
 */
package com.melnevo.ide.cli.commands;

import com.google.common.annotations.VisibleForTesting;
import com.melnevo.ide.cli.notification.services.IStatefulNotificationService;
import com.melnevo.ide.commons.plugin.IServiceRegistry;

import java.util.concurrent.Callable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import picocli.CommandLine;

@CommandLine.Command
public abstract class SubcommandBase implements Callable<Integer> {

	private final Logger logger = LogManager.getLogger(getClass());

	@CommandLine.Spec
	private CommandLine.Model.CommandSpec spec;

	@Override
	public Integer call() {
		logger.traceEntry();
		try {
			CommandLine commandLine = spec.commandLine();
			logger.debug("Executing '{}' subcommand", commandLine.getCommandName());
			IServiceRegistry serviceRegistry = createServiceRegistry(commandLine);
			runWithServices(commandLine, serviceRegistry);
			// The registry must supply an IStatefulNotificationService, because errors notified
			// through it decide the exit code.
			boolean hasErrors = serviceRegistry.getService(IStatefulNotificationService.class).hasErrorsNotified()
					|| hadCommandErrors();
			int exitCode = hasErrors ? 1 : 0;
			return logger.traceExit(exitCode);
		} catch (RuntimeException | Error e) {
			logger.throwing(e);
			throw e;
		} catch (Exception e) {
			throw logger.throwing(new RuntimeException(e));
		}
	}

	@VisibleForTesting
	public abstract IServiceRegistry createServiceRegistry(CommandLine commandLine);

	protected abstract void runWithServices(CommandLine commandLine, IServiceRegistry serviceRegistry) throws Exception;

	protected boolean hadCommandErrors() {
		return false;
	}

}
