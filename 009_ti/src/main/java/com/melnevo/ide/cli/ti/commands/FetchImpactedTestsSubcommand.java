/*
 * Looks up the tests affected by the last commit and prints them from the command line. It builds
 * a service registry from its option mixins and runs FetchImpactedTestsRunner with the parsed
 * options. It then reports any partition or fallback problem before printing one uniform path per
 * impacted test. Two coverage problems count as command errors through a flag that
 * hadCommandErrors exposes: no partitions on the server, or none of the requested partitions
 * matching. A partial partition mismatch or a similarity fallback only prints a message.
 */
package com.melnevo.ide.cli.ti.commands;

import com.google.common.collect.ImmutableSet;
import com.melnevo.ide.cli.client.options.ClientOptions;
import com.melnevo.ide.cli.commands.SubcommandBase;
import com.melnevo.ide.cli.mappings.options.MappingsOptions;
import com.melnevo.ide.cli.notification.options.NotificationOptions;
import com.melnevo.ide.cli.plugin.PicocliServiceRegistryBuilder;
import com.melnevo.ide.cli.servers.options.ServersOptions;
import com.melnevo.ide.cli.ti.runners.FetchImpactedTestsRunner;
import com.melnevo.ide.cli.util.picocli.PicocliOutput;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.ti.IImpactedTestsFetchResult;
import com.melnevo.ide.commons.ti.IdeImpactedTestCase;

import java.util.stream.Collectors;

import picocli.CommandLine;

/**
 * CLI subcommand to fetch tests impacted by a commit.
 */
@CommandLine.Command(name = "fetch-impacted-tests", description = "Retrieve the tests impacted by the last commit "
		+ "on the currently checked-out branch from Melnevo.")
public class FetchImpactedTestsSubcommand extends SubcommandBase {

	@CommandLine.Mixin
	private FetchImpactedTestsSubcommandOptions subcommandOptions;

	@CommandLine.Mixin
	private ClientOptions clientOptions;

	@CommandLine.Mixin
	private MappingsOptions mappingsOptions;

	@CommandLine.Mixin
	private ServersOptions serversOptions;

	@CommandLine.Mixin
	private NotificationOptions notificationOptions;

	/**
	 * Set only by reportCoverageStrategyNotice and never reset, so once true it stays true for
	 * this instance.
	 */
	private boolean hadStrategyError;

	@Override
	public IServiceRegistry createServiceRegistry(CommandLine commandLine) {
		return new PicocliServiceRegistryBuilder(commandLine).withPluginServices()
				.withNotificationServices(notificationOptions)
				.withVcsServices()
				.withServersServices(serversOptions)
				.withMappingServices(mappingsOptions)
				.withClientServices(clientOptions)
				.build();
	}

	@Override
	protected boolean hadCommandErrors() {
		// Only the two coverage partition problems count here; missing some requested partitions
		// or a similarity fallback leaves this false.
		return hadStrategyError;
	}

	@Override
	protected void runWithServices(CommandLine commandLine, IServiceRegistry serviceRegistry) {
		var runner = new FetchImpactedTestsRunner(serviceRegistry);
		// Copying into an ImmutableSet drops duplicate partition names, and Guava rejects null
		// elements with a NullPointerException.
		var result = runner.execute(subcommandOptions.path(), subcommandOptions.onPreCommitBranch(),
				subcommandOptions.strategy(), ImmutableSet.copyOf(subcommandOptions.onlyPartitions()),
				subcommandOptions.maxCount());

		// Notices go out before any test path is printed, and a Failure produces no notice here.
		reportStrategyNotice(commandLine, result);

		var out = commandLine.getOut();
		// Paths are printed in the order the result lists them, one per line, so an empty list
		// prints nothing.
		for (IdeImpactedTestCase impactedTest : result.impactedTests()) {
			out.println(impactedTest.uniformPath());
		}
		// Flushing ensures the printed paths are written out even if the writer buffers them.
		out.flush();
	}

	private void reportStrategyNotice(CommandLine commandLine, IImpactedTestsFetchResult result) {
		switch (result) {
			case IImpactedTestsFetchResult.CoverageBasedSuccess coverageBasedSuccess -> reportCoverageStrategyNotice(
					commandLine, coverageBasedSuccess);
			case IImpactedTestsFetchResult.SimilarityBasedSuccess similaritySuccess ->
				reportSimilarityStrategyNotice(commandLine, similaritySuccess);
			case IImpactedTestsFetchResult.Failure ignore -> {
				// Nothing to report for failures
			}
		}
	}

	private void reportCoverageStrategyNotice(CommandLine commandLine,
			IImpactedTestsFetchResult.CoverageBasedSuccess fetchSuccess) {
		// Checks run in order and only the first match reports: server {a, b} with request {c}
		// leaves queriedPartitions empty, so it lists 'a', 'b' and sets the flag; a request of {a,
		// c} reports only 'c' and leaves the flag unchanged.
		if (fetchSuccess.serverPartitions().isEmpty()) {
			PicocliOutput.error(commandLine,
					"No test-wise coverage partitions are present on the Melnevo server. (Consider "
							+ "'--strategy SIMILARITY' instead.)");
			hadStrategyError = true;
		} else if (fetchSuccess.queriedPartitions().isEmpty()) {
			PicocliOutput.error(commandLine,
					"None of the partitions requested via '--only-partition' are available on the Melnevo server. "
							+ "(Available partitions: {0})", formatAsList(fetchSuccess.serverPartitions()));
			hadStrategyError = true;
		} else if (!fetchSuccess.unknownPartitions().isEmpty()) {
			PicocliOutput.error(commandLine,
					"Not all of the partitions requested via '--only-partition' are present on the "
							+ "Melnevo server. (Missing partitions: {0})",
					formatAsList(fetchSuccess.unknownPartitions()));
		}
	}

	private void reportSimilarityStrategyNotice(CommandLine commandLine,
			IImpactedTestsFetchResult.SimilarityBasedSuccess similaritySuccess) {
		// Only a fallback is reported, and hadStrategyError stays unchanged, so this is a notice
		// rather than a command error.
		if (similaritySuccess.isFallback()) {
			PicocliOutput.error(commandLine,
					"No test-wise coverage partitions are present on the Melnevo server. Falling back to "
							+ "'--strategy SIMILARITY.");
		}
	}

	/**
	 * Sorts, quotes and comma-joins the values, so {b, a} becomes "'a', 'b'" and an empty set
	 * becomes an empty string.
	 */
	private static String formatAsList(ImmutableSet<String> values) {
		return values.stream().sorted()
				.map(p -> "'" + p + "'")
				.collect(Collectors.joining(", "));
	}
}
