/*
 * Implements the fetch-findings command, which builds a service registry from the mixed-in option
 * groups, runs one fetch task for the selected paths and prints the results. A listener is
 * attached to the fetch state service before the task runs. Only the successes it has collected by
 * the time execute returns are filtered and rendered. Severity and category filters are applied
 * here, to each fetched success, rather than passed into the task. Output goes first through the
 * renderers from the findings options and then through the subcommand's own renderers.
 */
package com.melnevo.ide.cli.findings.commands;

import com.google.common.collect.ImmutableList;
import com.melnevo.ide.cli.client.options.ClientOptions;
import com.melnevo.ide.cli.commands.SubcommandBase;
import com.melnevo.ide.cli.findings.impl.IFindingsFetchSuccessRenderer;
import com.melnevo.ide.cli.findings.options.FindingsOptions;
import com.melnevo.ide.cli.findings.services.AccumulatingFindingsListener;
import com.melnevo.ide.cli.mappings.options.MappingsOptions;
import com.melnevo.ide.cli.notification.options.NotificationOptions;
import com.melnevo.ide.cli.plugin.PicocliServiceRegistryBuilder;
import com.melnevo.ide.cli.servers.options.ServersOptions;
import com.melnevo.ide.commons.findings.FindingsFetchSuccess;
import com.melnevo.ide.commons.findings.selectors.FindingsSelectorExpressionsBuilder;
import com.melnevo.ide.commons.findings.selectors.IFindingsSelectorExpression;
import com.melnevo.ide.commons.findings.services.IFindingFetchStateService;
import com.melnevo.ide.commons.findings.tasks.FetchFindingsTask;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.ITaskExecutor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import picocli.CommandLine;
import picocli.CommandLine.Command;
import picocli.CommandLine.Mixin;

/** Fetches findings from the Melnevo server and prints them on the CLI. */
@Command(name = "fetch-findings", description = "Fetch findings as they exist on some branch on the Melnevo server.")
public class FetchFindingsSubcommand extends SubcommandBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Each mixin contributes its own group of command-line options, and several of them also
	 * configure the services built in createServiceRegistry.
	 */
	@Mixin
	private FetchFindingsSubcommandOptions subcommandOptions;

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
		// The notification, server, mapping and client services each receive their option group
		// here, so the values picocli parsed decide how those services behave.
		return new PicocliServiceRegistryBuilder(commandLine).withPluginServices()
				.withNotificationServices(notificationOptions).withVcsServices().withServersServices(serversOptions)
				.withMappingServices(mappingsOptions).withClientServices(clientOptions).withFindingsServices().build();
	}

	@Override
	protected void runWithServices(CommandLine commandLine, IServiceRegistry serviceRegistry) throws IOException {
		// If no paths were given, getPaths has already replaced the empty list with the current
		// working directory.
		ImmutableList<ResourceReference> selectedPaths = subcommandOptions.getPaths();

		ITaskExecutor taskExecutor = serviceRegistry.getService(ITaskExecutor.class);
		IFindingFetchStateService fetchStateService = serviceRegistry.getService(IFindingFetchStateService.class);

		AccumulatingFindingsListener accumulator = new AccumulatingFindingsListener();
		// The listener is registered before the task executes so that the accumulator captures the
		// fetch results.
		fetchStateService.addListener(accumulator);

		// The method reference delays the call to size() until the message is actually logged at
		// debug level.
		LOGGER.debug("Fetching findings for {} files from Melnevo server.", selectedPaths::size);

		// An unset --max-findings becomes Integer.MAX_VALUE, which is no practical cap, while
		// --max-findings 50 passes 50 to the task.
		int maximumFindings = subcommandOptions.getMaxFindings().orElse(Integer.MAX_VALUE);
		FetchFindingsTask fetchFindingsTask = FetchFindingsTask.createFetchTask(serviceRegistry,
				notificationOptions.getNotificationCause(), selectedPaths, false, maximumFindings);

		taskExecutor.execute(fetchFindingsTask);

		ImmutableList<IFindingsSelectorExpression> selectors = new FindingsSelectorExpressionsBuilder()
				.onlyAssessment(findingsOptions.getOnlySeverity().orElse(null))
				.onlyCategories(findingsOptions.getOnlyCategories()).build();
		ImmutableList<FindingsFetchSuccess> successfulResults = accumulator.getFindingsFetchSuccesses().stream()
				.map(findingsFetchSuccess -> findingsFetchSuccess.withSelection(selectors))
				.collect(ImmutableList.toImmutableList());

		LOGGER.debug("Got {} results.", successfulResults.size());

		// The list is copied into a mutable list so the subcommand's renderers can be appended,
		// which makes the findings-option renderers run first and the truncation warnings renderer
		// last.
		List<IFindingsFetchSuccessRenderer> renderers = new ArrayList<>(findingsOptions.getRenderers(commandLine));
		renderers.addAll(subcommandOptions.getRenderers(commandLine));

		for (IFindingsFetchSuccessRenderer renderer : renderers) {
			renderer.render(successfulResults);
		}
	}
}
