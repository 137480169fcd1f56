/*
 * Fetches the findings for a set of local paths from the server and hands them to renderers.
 * createServiceRegistry turns the mixed-in options into services. runWithServices attaches an
 * accumulating listener to the fetch state service, runs a fetch task for the selected paths, then
 * narrows each successful result by the severity and category options. Rendering goes first
 * through the shared findings renderers, then through the subcommand's own truncation-warning
 * renderer. The listener must be attached before the task runs, because results are read from it,
 * not from the task.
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
import com.melnevo.ide.commons.notification.ENotificationCause;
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

/**
 * FetchFindingsSubcommand fetches code findings as they exist on some branch on Melnevo server and renders them.
 */
@Command(name = "fetch-findings", description = "Fetch findings as they exist on some branch on the Melnevo server.")
public class FetchFindingsSubcommand extends SubcommandBase {

	private static final Logger LOGGER = LogManager.getLogger();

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
		return new PicocliServiceRegistryBuilder(commandLine).withPluginServices()
				.withNotificationServices(notificationOptions)
				.withVcsServices()
				.withServersServices(serversOptions)
				.withMappingServices(mappingsOptions)
				.withClientServices(clientOptions)
				.withFindingsServices()
				.build();
	}

	@Override
	protected void runWithServices(CommandLine commandLine, IServiceRegistry serviceRegistry) throws IOException {
		// When no path is given, paths() falls back to the current working directory, so this list
		// is never empty.
		ImmutableList<ResourceReference> selectedPaths = subcommandOptions.paths();

		ITaskExecutor taskExecutor = serviceRegistry.getService(ITaskExecutor.class);
		IFindingFetchStateService fetchStateService = serviceRegistry.getService(IFindingFetchStateService.class);

		AccumulatingFindingsListener accumulator = new AccumulatingFindingsListener();
		// Registered before the task runs so that every success reported during the fetch reaches
		// the accumulator.
		fetchStateService.addListener(accumulator);

		LOGGER.debug("Fetching findings for {} files from Melnevo server.", selectedPaths::size);
		// An unset --max-findings yields an empty OptionalInt and becomes Integer.MAX_VALUE; the
		// setter already rejects values below 1.
		int maximumFindings = subcommandOptions.maxFindings().orElse(Integer.MAX_VALUE);
		// The accumulator is read straight after this call; no selectors go into the task, so the
		// fetch itself is not narrowed by severity or category.
		taskExecutor.execute(FetchFindingsTask.createFetchTask(serviceRegistry, ENotificationCause.DIRECT, selectedPaths, false,
				maximumFindings));

		// A missing severity option is passed as null; the category option is passed as returned.
		ImmutableList<IFindingsSelectorExpression> selectors = new FindingsSelectorExpressionsBuilder()
				.onlyAssessment(findingsOptions.onlySeverity().orElse(null))
				.onlyCategories(findingsOptions.onlyCategories())
				.build();
		// Selection is applied to each success after fetching; the count logged below is the
		// number of successes, not of findings.
		ImmutableList<FindingsFetchSuccess> successfulResults = accumulator.getFindingsFetchSuccesses().stream()
				.map(findingsFetchSuccess -> findingsFetchSuccess.withSelection(selectors))
				.collect(ImmutableList.toImmutableList());
		LOGGER.debug("Got {} results.", successfulResults.size());

		// Copied into a new list so the subcommand's renderers can be appended; findings renderers
		// therefore run before the truncation warnings.
		List<IFindingsFetchSuccessRenderer> renderers = new ArrayList<>(findingsOptions.getRenderers(commandLine));
		renderers.addAll(subcommandOptions.getRenderers(commandLine));
		for (IFindingsFetchSuccessRenderer renderer : renderers) {
			renderer.render(successfulResults);
		}
	}
}
