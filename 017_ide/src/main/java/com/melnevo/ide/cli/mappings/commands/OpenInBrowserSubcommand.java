/*
 * Defines the "open-in-browser" command-line subcommand, also reachable as "browse". Picocli fills
 * the five mixed-in option groups from the arguments. createServiceRegistry turns the browser,
 * servers, mappings and notification options into a service registry. runWithServices then passes
 * that registry and the parsed paths, line and pre-commit flag to OpenInBrowserRunner, the same
 * runner the MCP tool adapter uses.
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
import picocli.CommandLine.Mixin;

@CommandLine.Command(name = "open-in-browser", aliases = "browse", description = "Opens the files and directories given by PATHS on the Melnevo server in a Web browser.")
public class OpenInBrowserSubcommand extends SubcommandBase {

	@Mixin
	private OpenInBrowserSubcommandOptions subcommandOptions;

	@Mixin
	private BrowserOptions browserOptions;

	@Mixin
	private MappingsOptions mappingsOptions;

	@Mixin
	private ServersOptions serversOptions;

	@Mixin
	private NotificationOptions notificationOptions;

	@Override
	public IServiceRegistry createServiceRegistry(CommandLine commandLine) {
		// Plugin and VCS services are added without options. The notification, browser, servers
		// and mapping services are each configured from their matching mixin.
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
		OpenInBrowserRunner runner = new OpenInBrowserRunner();
		// paths() falls back to the current working directory when no PATHS were given, so the
		// runner always gets at least one resource.
		runner.execute(serviceRegistry, subcommandOptions.paths(), subcommandOptions.line(), subcommandOptions.openOnPreCommitBranch());
	}
}
