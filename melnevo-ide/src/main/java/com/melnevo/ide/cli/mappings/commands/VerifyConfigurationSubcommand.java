/*
 * Implements the verify-configuration subcommand. It builds a service registry from its option
 * mixins, runs a VerifyIdeConfigurationTask for one directory through the registry's task
 * executor, and then prints a summary. Success or failure is read afterwards from the stateful
 * notification service, which reports whether any error was notified, so the summary depends on
 * the task having run first. With --quiet the summary is skipped.
 */
package com.melnevo.ide.cli.mappings.commands;

import com.melnevo.ide.cli.client.options.ClientOptions;
import com.melnevo.ide.cli.commands.SubcommandBase;
import com.melnevo.ide.cli.mappings.options.MappingsOptions;
import com.melnevo.ide.cli.notification.options.NotificationOptions;
import com.melnevo.ide.cli.notification.services.IStatefulNotificationService;
import com.melnevo.ide.cli.plugin.PicocliServiceRegistryBuilder;
import com.melnevo.ide.cli.servers.options.ServersOptions;
import com.melnevo.ide.commons.mappings.tasks.VerifyIdeConfigurationTask;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.ITaskExecutor;

import picocli.CommandLine;

/**
 * Handles directory config verification.
 */
@CommandLine.Command(name = "verify-configuration", aliases = "verify-config",
		description = "Verify the '.melnevo.toml' configuration for the given directory.")
public class VerifyConfigurationSubcommand extends SubcommandBase {

	@CommandLine.Mixin
	private VerifyConfigurationSubcommandOptions subcommandOptions;

	@CommandLine.Mixin
	private ClientOptions clientOptions;

	@CommandLine.Mixin
	private MappingsOptions mappingsOptions;

	@CommandLine.Mixin
	private ServersOptions serversOptions;

	@CommandLine.Mixin
	private NotificationOptions notificationOptions;

	@Override
	public IServiceRegistry createServiceRegistry(CommandLine commandLine) {
		// Unlike open-in-browser, client services are registered here and browser services are
		// not.
		return new PicocliServiceRegistryBuilder(commandLine)
				.withPluginServices()
				.withNotificationServices(notificationOptions)
				.withVcsServices()
				.withServersServices(serversOptions)
				.withMappingServices(mappingsOptions)
				.withClientServices(clientOptions)
				.build();
	}

	@Override
	protected void runWithServices(CommandLine commandLine, IServiceRegistry serviceRegistry) {
		ITaskExecutor taskExecutor = serviceRegistry.getService(ITaskExecutor.class);
		// The directory defaults to the working directory when no argument was given.
		taskExecutor.execute(new VerifyIdeConfigurationTask(serviceRegistry, notificationOptions.getNotificationCause(),
				subcommandOptions.getDirectory()));

		// In quiet mode no summary is printed and the notification state is never consulted.
		if (subcommandOptions.isQuiet()) {
			return;
		}

		// The error flag reflects notifications issued while the task above ran.
		IStatefulNotificationService errorService = serviceRegistry.getService(IStatefulNotificationService.class);
		boolean hasErrors = errorService.hasErrorsNotified();
		if (hasErrors) {
			// The summary goes to the output writer configured on the picocli command line rather
			// than straight to System.out.
			commandLine.getOut().println("Verification failed.");
		} else {
			commandLine.getOut().println("Verification successful.");
		}
	}
}
