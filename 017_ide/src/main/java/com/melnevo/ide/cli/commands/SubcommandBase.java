package com.melnevo.ide.cli.commands;

import com.google.common.annotations.VisibleForTesting;
import com.melnevo.ide.cli.notification.services.IStatefulNotificationService;
import com.melnevo.ide.commons.plugin.IServiceRegistry;

import java.util.concurrent.Callable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import picocli.CommandLine;
import picocli.CommandLine.Command;
import picocli.CommandLine.Model.CommandSpec;
import picocli.CommandLine.Spec;

/**
 * Base class for subcommands.
 * <p>
 * Subcommands created for this CLI should inherit from this class. A subcommand needs to implement
 * {@link #runWithServices(CommandLine, IServiceRegistry)} and provide a {@link PicocliServiceRegistryBuilder} by
 * overriding {@link #createServiceRegistry(CommandLine)}.
 * </p>
 */
@Command
public abstract class SubcommandBase implements Callable<Integer> {

	/** Logger for this class and sub-classes. */
	private final Logger logger = LogManager.getLogger(getClass());

	/** Subcommand specification injected by PicoCli. */
	@Spec
	private CommandSpec spec;

	/**
	 * Runs the subcommand.
	 * <p>
	 * {@link #createServiceRegistry(CommandLine)} and {@link #runWithServices(CommandLine, IServiceRegistry)} get called.
	 * </p>
	 *
	 * @return {@code 0} if successful and {@code 1} if errors were notified.
	 */
	@Override
	public Integer call() {
		logger.traceEntry();
		try {
			CommandLine commandLine = spec.commandLine();
			logger.debug("Executing '{}' subcommand", commandLine.getCommandName());
			// The registry must provide IStatefulNotificationService, because it is queried after
			// the run.
			IServiceRegistry serviceRegistry = createServiceRegistry(commandLine);

			runWithServices(commandLine, serviceRegistry);

			// The exit code comes from notifications, not exceptions. A run that returns normally
			// but notified an error still exits with 1.
			boolean hasErrors = serviceRegistry.getService(IStatefulNotificationService.class).hasErrorsNotified();
			int exitCode = hasErrors ? 1 : 0;
			return logger.traceExit(exitCode);
		} catch (RuntimeException | Error e) {
			logger.throwing(e);
			throw e;
		} catch (Exception e) {
			throw logger.throwing(new RuntimeException(e));
		}
	}

	/**
	 * Creates and registers a set of services, so they can be injected into the instance fields and accessed by the
	 * {@link PicocliServiceRegistryBuilder} to populate the {@link com.melnevo.ide.commons.plugin.PluginServiceRegistry}.
	 * Implementing methods need to call {@link PicocliServiceRegistryBuilder#withPluginServices()}.
	 * <p>
	 * Note that additional services can be registered if required by a subcommand, but they must be explicitly
	 * registered in this method.
	 * </p>
	 *
	 * @see RootCommand for commonly shared instance variables.
	 *
	 */
	@VisibleForTesting
	public abstract IServiceRegistry createServiceRegistry(CommandLine commandLine);

	/** Executes this subcommand. */
	protected abstract void runWithServices(CommandLine commandLine, IServiceRegistry serviceRegistry) throws Exception;
}
