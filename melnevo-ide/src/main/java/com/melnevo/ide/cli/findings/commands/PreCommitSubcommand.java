/*
 * Implements the pre-commit command (alias precommit), which builds the service registry, hands
 * the upload and fetch to PreCommitRunner and renders the successes it returns. Unlike
 * fetch-findings, the severity filter, the category filter and the only-pre-commit flag are passed
 * to the runner rather than applied here. Only the renderers from the findings options are used.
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
import picocli.CommandLine.Command;
import picocli.CommandLine.Mixin;

/** Uploads changes from source files for pre-commit analysis. */
@Command(name = "pre-commit", aliases = "precommit", description = "Upload changes for pre-commit analysis.")
public class PreCommitSubcommand extends SubcommandBase {

	@Mixin
	private PreCommitSubcommandOptions subcommandOptions;

	@Mixin
	private FindingsOptions findingsOptions;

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
				.withFsServices(subcommandOptions.getFileEncoding().orElse(null))
				.withVcsServices()
				.withServersServices(serversOptions)
				.withMappingServices(mappingsOptions)
				.withClientServices(clientOptions)
				.withFindingsServices()
				.build();
	}

	@Override
	protected void runWithServices(CommandLine commandLine, IServiceRegistry serviceRegistry) throws IOException {
		// The runner receives the cause from the notification options, so the notifications it
		// issues use that cause.
		PreCommitRunner runner = new PreCommitRunner(serviceRegistry, notificationOptions.getNotificationCause());
		ImmutableList<FindingsFetchSuccess> successfulResults = runner.execute(
				subcommandOptions.getPaths(),
				subcommandOptions.getChangeDetectionBehavior(),
				findingsOptions.getOnlySeverity().orElse(null),
				findingsOptions.getOnlyCategories(),
				subcommandOptions.isOnlyPreCommitFindings());

		// Each renderer gets the same immutable result list, in the order in which the findings
		// options return the renderers.
		for (IFindingsFetchSuccessRenderer renderer : findingsOptions.getRenderers(commandLine)) {
			renderer.render(successfulResults);
		}
	}
}
