/*
 * Runs the fetch-findings command. It builds a service registry from the mixed-in option groups
 * and runs a fetch task for the selected paths, while an accumulating listener collects each
 * successful fetch. It then narrows every result by the severity and category selectors and hands
 * the list to the renderers. The listener must be attached to the fetch state service before the
 * task executes, and selection happens only after the task, on what the accumulator holds.
 * Renderers from the findings options run before the subcommand's own ones.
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

/**
 * 'fetch-findings' command
 */
@CommandLine.Command(name = "fetch-findings", description = "Fetch findings as they exist on some branch on the Melnevo server.")
public class FetchFindingsSubcommand extends SubcommandBase {

    private static final Logger LOGGER = LogManager.getLogger();

    @CommandLine.Mixin
    private FetchFindingsSubcommandOptions subcommandOptions;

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
    public IServiceRegistry createServiceRegistry(final CommandLine commandLine) {
        return new PicocliServiceRegistryBuilder(commandLine).withPluginServices()
                .withNotificationServices(this.notificationOptions)
                .withVcsServices()
                .withServersServices(this.serversOptions)
                .withMappingServices(this.mappingsOptions)
                .withClientServices(this.clientOptions)
                .withFindingsServices()
                .build();
    }

    @Override
    protected void runWithServices(final CommandLine commandLine, final IServiceRegistry serviceRegistry) throws IOException {
        // Falls back to the current working directory when no paths were given on the command
        // line.
        ImmutableList<ResourceReference> selectedPaths = this.subcommandOptions.paths();

        ITaskExecutor taskExecutor = serviceRegistry.getService(ITaskExecutor.class);
        IFindingFetchStateService fetchStateService = serviceRegistry.getService(IFindingFetchStateService.class);
        AccumulatingFindingsListener accumulator = new AccumulatingFindingsListener();
        // Attached before the task executes so that fetch results reported during the task are
        // collected; they are read from the accumulator after execute returns.
        fetchStateService.addListener(accumulator);
        // The method reference is passed as a supplier, so the size is computed only when debug
        // logging is enabled.
        LOGGER.debug("Fetching findings for {} files from Melnevo server.", selectedPaths::size);

        // With no --max-findings option the cap handed to the task is Integer.MAX_VALUE; with
        // --max-findings 50 the task gets 50.
        int maximumFindings = this.subcommandOptions.maxFindings().orElse(Integer.MAX_VALUE);
        FetchFindingsTask fetchFindingsTask =
                FetchFindingsTask.createFetchTask(serviceRegistry, this.notificationOptions.notificationCause(), selectedPaths, false, maximumFindings);
        taskExecutor.execute(fetchFindingsTask);

        // Apply the selectors from the CLI options to the fetched results
        ImmutableList<IFindingsSelectorExpression> selectors =
                new FindingsSelectorExpressionsBuilder().onlyAssessment(this.findingsOptions.onlySeverity().orElse(null))
                        .onlyCategories(this.findingsOptions.onlyCategories())
                        .build();
        // Every success is mapped through withSelection with the same selector list, so the number
        // of results equals what the accumulator held. When no severity filter was chosen, null is
        // passed to onlyAssessment.
        ImmutableList<FindingsFetchSuccess> successfulResults = accumulator.getFindingsFetchSuccesses()
                .stream()
                .map(findingsFetchSuccess -> findingsFetchSuccess.withSelection(selectors))
                .collect(ImmutableList.toImmutableList());
        LOGGER.debug("Got {} results.", successfulResults.size());

        // Copied into a mutable list so the subcommand's truncation-warning renderer can be
        // appended after the general findings renderers, which fixes the order in which they
        // print.
        List<IFindingsFetchSuccessRenderer> renderers = new ArrayList<>(this.findingsOptions.getRenderers(commandLine));
        renderers.addAll(this.subcommandOptions.getRenderers(commandLine));

        for (IFindingsFetchSuccessRenderer renderer : renderers) {
            renderer.render(successfulResults);
        }
    }
}
