/*
 * Runs VerifyIdeConfigurationTask on one directory through the registry's task executor, then
 * reports the outcome as a single line on the command's output stream. The task's result is not
 * returned directly. Success or failure is read afterwards from the stateful notification service,
 * so the task must run before that check. Unlike open-in-browser, the registry includes client
 * services and no browser services.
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
import picocli.CommandLine.Mixin;

/**
 * Invoked as "verify-configuration" or "verify-config". It checks one directory's
 * '.melnevo.toml'.
 */
@CommandLine.Command(name = "verify-configuration", aliases = "verify-config", description = "Verify " +
		"the '.melnevo.toml' configuration for the given directory.")
public class VerifyConfigurationSubcommand extends SubcommandBase {

	@Mixin
	private VerifyConfigurationSubcommandOptions subcommandOptions;

	@Mixin
	private ClientOptions clientOptions;

	@Mixin
	private MappingsOptions mappingsOptions;

	@Mixin
	private ServersOptions serversOptions;

	@Mixin
	private NotificationOptions notificationOptions;

	@Override
	public IServiceRegistry createServiceRegistry(CommandLine commandLine) {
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
		// The task gets the whole registry plus the directory, which defaults to the working
		// directory when DIRECTORY is absent.
		ITaskExecutor taskExecutor = serviceRegistry.getService(ITaskExecutor.class);
		taskExecutor.execute(new VerifyIdeConfigurationTask(serviceRegistry, subcommandOptions.directory()));

		// With --quiet, no verdict line is printed, and only what the task itself reported through
		// notifications is shown.
		if (subcommandOptions.quiet()) {
			return;
		}

		IStatefulNotificationService notificationService = serviceRegistry.getService(IStatefulNotificationService.class);
		// This counts every error notified through this registry's notification service during the
		// run, including those raised by the task above. That is why the query follows execute.
		boolean hasErrors = notificationService.hasErrorsNotified();

		if (hasErrors) {
			commandLine.getOut().println("Verification failed.");
		} else {
			commandLine.getOut().println("Verification successful.");
		}
	}
}
