/*
 * Implements the command-line command that asks the Melnevo server which tests are impacted and
 * prints them. Picocli fills the option mixins, and createServiceRegistry turns them into a
 * service registry. runWithServices passes the subcommand options to a FetchImpactedTestsRunner,
 * reports strategy problems to stderr, and prints one uniform test path per line to stdout.
 * Strategy reporting can set hadStrategyError, which hadCommandErrors exposes, so that flag only
 * holds its final value after runWithServices has reported.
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

import java.io.PrintWriter;
import java.util.stream.Collectors;

import picocli.CommandLine;

/** Retrieves the tests impacted by the last commit on the currently checked-out branch from Melnevo. */
@CommandLine.Command(name = "fetch-impacted-tests", description = "Retrieve the tests impacted by the last commit on" +
		" the currently checked-out branch from Melnevo.")
public class FetchImpactedTestsSubcommand extends SubcommandBase {

	/**
	 * Picocli merges each mixin's options into this command; only subcommandOptions supplies the
	 * runner's query arguments.
	 */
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

	// Set while reporting the strategy notice to indicate the invocation as a whole failed, e.g. because no
	// test-wise coverage partitions were present on the server.
	private boolean hadStrategyError;

	@Override
	public IServiceRegistry createServiceRegistry(CommandLine commandLine) {
		// Each mixin's options configure the matching group of services; notificationOptions is
		// read again later for the runner's notification cause.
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
	protected boolean hadCommandErrors() {
		// Only the coverage checks in reportCoverageStrategyNotice set this flag; partially
		// missing partitions and the similarity fallback leave it false.
		return hadStrategyError;
	}

	@Override
	protected void runWithServices(CommandLine commandLine, IServiceRegistry serviceRegistry) {
		FetchImpactedTestsRunner runner = new FetchImpactedTestsRunner(serviceRegistry,
				notificationOptions.getNotificationCause());
		// Copying into an ImmutableSet drops duplicate partition names, e.g. '--only-partition
		// a,a' queries just {a}; the max count is passed through unchanged, -1 when '-n' is
		// absent.
		IImpactedTestsFetchResult fetchResult = runner.execute(
				subcommandOptions.getPath(),
				subcommandOptions.isOnPreCommitBranch(),
				subcommandOptions.getStrategy(),
				ImmutableSet.copyOf(subcommandOptions.getOnlyPartitions()),
				subcommandOptions.getMaxCount()
		);

		// Reporting happens before printing, so notices reach stderr even when no tests follow,
		// and any returned tests are still printed after a strategy error.
		reportStrategyNotice(commandLine, fetchResult);

		// Print one test case path per line to stdout.
		PrintWriter out = commandLine.getOut();
		for (IdeImpactedTestCase impactedTestCase : fetchResult.impactedTests()) {
			out.println(impactedTestCase.uniformPath());
		}
		// Flushing makes sure all printed paths are written before the command returns.
		out.flush();
	}

	/**
	 * Reports problems with the used strategy to stderr. Missing or unavailable test-wise coverage partitions make the
	 * invocation fail; partially missing partitions and the strategy fallback are only reported.
	 */
	private void reportStrategyNotice(CommandLine commandLine, IImpactedTestsFetchResult fetchResult) {
		// Any other result type, such as a failure, produces no notice here.
		switch (fetchResult) {
			case IImpactedTestsFetchResult.CoverageBasedSuccess coverage ->
					reportCoverageStrategyNotice(commandLine, coverage);
			case IImpactedTestsFetchResult.SimilarityBasedSuccess similarity ->
					reportSimilarityStrategyNotice(commandLine, similarity);
			default -> {
			}
		}
	}

	private void reportCoverageStrategyNotice(CommandLine commandLine,
											  IImpactedTestsFetchResult.CoverageBasedSuccess fetchSuccess) {
		// The check order decides the message: an empty server is reported first, so an empty
		// query result is blamed on '--only-partition' only when the server has partitions. With
		// server {a, b}, requesting {c} fails and lists 'a', 'b'; requesting {a, c} only warns
		// about 'c'.
		if (fetchSuccess.serverPartitions().isEmpty()) {
			PicocliOutput.error(commandLine,
					"No test-wise coverage partitions are present on the Melnevo server. "
							+ "(Consider '--strategy SIMILARITY' instead.)");
			hadStrategyError = true;
		} else if (fetchSuccess.queriedPartitions().isEmpty()) {
			PicocliOutput.error(commandLine,
					"None of the partitions requested via '--only-partition' are available on the "
							+ "Melnevo server. (Available partitions: {0})",
					formatAsList(fetchSuccess.serverPartitions()));
			hadStrategyError = true;
		} else if (!fetchSuccess.unknownPartitions().isEmpty()) {
			PicocliOutput.error(commandLine,
					"Not all of the partitions requested via '--only-partition' are present on the "
							+ "Melnevo server. (Missing partitions: {0})",
					formatAsList(fetchSuccess.unknownPartitions()));
		}
	}

	private void reportSimilarityStrategyNotice(CommandLine commandLine,
												IImpactedTestsFetchResult.SimilarityBasedSuccess similarity) {
		// The fallback message goes through the error channel but does not set hadStrategyError.
		if (similarity.isFallback()) {
			// The fallback itself does not make the invocation fail.
			PicocliOutput.error(commandLine,
					"No test-wise coverage partitions are present on the Melnevo server. Falling back to " +
							"'--strategy SIMILARITY.");
		}
	}

	private static String formatAsList(ImmutableSet<String> values) {
		// Names are sorted and quoted before joining, so {b, a} becomes "'a', 'b'".
		return values.stream()
				.sorted()
				.map(value -> "'" + value + "'")
				.collect(Collectors.joining(", "));
	}
}
