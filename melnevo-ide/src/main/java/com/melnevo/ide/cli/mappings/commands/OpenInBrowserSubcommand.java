/*
 * Implements the open-in-browser subcommand, alias browse. Picocli injects the option groups as
 * mixins. The two overridden hooks first build a service registry from those options and then run
 * OpenInBrowserRunner with that registry, so the runner sees services configured by exactly these
 * options.
 */
package com.melnevo.ide.cli.mappings.commands;

import com.melnevo.ide.cli.browser.options.BrowserOptions;
import com.melnevo.ide.cli.commands.SubcommandBase;
import com.melnevo.ide.cli.mappings.options.MappingsOptions;
import com.melnevo.ide.cli.mappings.runners.OpenInBrowserRunner;
import com.melnevo.ide.cli.notification.options.NotificationOptions;
import com.melnevo.ide.cli.plugin.PicocliServiceRegistryBuilder;
import com.melnevo.ide.cli.servers.options.ServersOptions;
import com.melnevo.ide.commons.plugin.IServiceRegistry;

import picocli.CommandLine;

/**
 * Subcommand to open one or more files in the browser.
 */
@CommandLine.Command(name = "open-in-browser", aliases = "browse",
		description = "Opens the files and directories given by PATHS on the Melnevo server in a Web browser.")
public class OpenInBrowserSubcommand extends SubcommandBase {

	@CommandLine.Mixin
	private OpenInBrowserSubcommandOptions subcommandOptions;

	@CommandLine.Mixin
	private BrowserOptions browserOptions;

	@CommandLine.Mixin
	private MappingsOptions mappingsOptions;

	@CommandLine.Mixin
	private ServersOptions serversOptions;

	@CommandLine.Mixin
	private NotificationOptions notificationOptions;

	@Override
	public IServiceRegistry createServiceRegistry(CommandLine commandLine) {
		// Each builder step registers the services for one area, configured by the matching mixin;
		// plugin and VCS services take no options here.
		return new PicocliServiceRegistryBuilder(commandLine)
				.withPluginServices()
				.withNotificationServices(notificationOptions)
				.withBrowserServices(browserOptions)
				.withVcsServices()
				.withServersServices(serversOptions)
				.withMappingServices(mappingsOptions)
				.build();
	}

	@Override
	protected void runWithServices(CommandLine commandLine, IServiceRegistry serviceRegistry) {
		// The runner gets the registry built above plus the notification cause taken from the
		// options.
		OpenInBrowserRunner runner = new OpenInBrowserRunner(serviceRegistry, notificationOptions.getNotificationCause());
		// Paths fall back to the working directory when none were given, and the line stays 0
		// unless --line was set.
		runner.execute(subcommandOptions.getPaths(), subcommandOptions.getLine(), subcommandOptions.isOpenOnPreCommitBranch());
	}
}
