/*
 * Runs the pre-commit command. It builds a service registry that also includes file-system
 * services configured with the optional file encoding. It then hands uploading and fetching to a
 * pre-commit runner, along with the change-detection behavior and filters from the options.
 * Finally it renders the returned results with the findings options' renderers.
 */
package com.melnevo.ide.cli.findings.commands;

import com.google.common.collect.ImmutableList;
import com.melnevo.ide.cli.client.options.ClientOptions;
import com.melnevo.ide.cli.commands.SubcommandBase;
import com.melnevo.ide.cli.findings.impl.IFindingsFetchSuccessRenderer;
import com.melnevo.ide.cli.findings.options.FindingsOptions;
import com.melnevo.ide.cli.findings.runners.PreCommitRunner;
import com.melnevo.ide.cli.mappings.options.MappingsOptions;
import com.melnevo.ide.cli.notification.options.NotificationOptions;
import com.melnevo.ide.cli.plugin.PicocliServiceRegistryBuilder;
import com.melnevo.ide.cli.servers.options.ServersOptions;
import com.melnevo.ide.commons.findings.FindingsFetchSuccess;
import com.melnevo.ide.commons.plugin.IServiceRegistry;

import java.io.IOException;

import picocli.CommandLine;

/**
 * 'pre-commit' command
 */
@CommandLine.Command(name = "pre-commit",
		aliases = {"precommit"},
		description = "Upload changes for pre-commit analysis.")
public class PreCommitSubcommand extends SubcommandBase {

	@CommandLine.Mixin
	private PreCommitSubcommandOptions subcommandOptions;

	@CommandLine.Mixin
	private FindingsOptions findingsOptions;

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
		return new PicocliServiceRegistryBuilder(commandLine)
				.withPluginServices()
				.withNotificationServices(this.notificationOptions)
				.withFsServices(this.subcommandOptions.fileEncoding().orElse(null))
				.withVcsServices()
				.withServersServices(this.serversOptions)
				.withMappingServices(this.mappingsOptions)
				.withClientServices(this.clientOptions)
				.withFindingsServices()
				.build();
	}

	@Override
	protected void runWithServices(CommandLine commandLine, IServiceRegistry serviceRegistry) throws IOException {
		// The runner gets the configured notification cause. Paths default to the current working
		// directory, and the severity argument is null when no severity filter was chosen.
		var runner = new PreCommitRunner(serviceRegistry, this.notificationOptions.notificationCause());
		ImmutableList<FindingsFetchSuccess> successfulResults = runner.execute(this.subcommandOptions.paths(),
				this.subcommandOptions.getChangeDetectionBehavior(),
				this.findingsOptions.onlySeverity().orElse(null),
				this.findingsOptions.onlyCategories(),
				this.subcommandOptions.onlyPreCommitFindings());
		// Only the general findings renderers run here; unlike fetch-findings, no
		// truncation-warning renderer is added.
		for (IFindingsFetchSuccessRenderer renderer : this.findingsOptions.getRenderers(commandLine)) {
			renderer.render(successfulResults);
		}
	}
}
