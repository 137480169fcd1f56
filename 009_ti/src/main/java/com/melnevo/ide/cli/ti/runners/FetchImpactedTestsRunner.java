/*
 * Maps a local resource to a server project and asks that server for the tests affected by the
 * newest commit on the mapped branch, by coverage, by similarity, or by an automatic choice
 * between the two. execute resolves the mapping and the connection details and returns Failure if
 * either comes back empty. It then compares the head of the remote branch with its direct
 * ancestor. fetchImpactedTests dispatches on the strategy and turns network and project-not-found
 * exceptions into error notifications plus Failure. Every notification raised here uses the DIRECT
 * cause and ERROR severity.
 */
package com.melnevo.ide.cli.ti.runners;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.client.exceptions.ProjectNotFoundException;
import com.melnevo.ide.commons.client.services.IMelnevoConnectorService;
import com.melnevo.ide.commons.client.services.MelnevoConnectorServiceUtils;
import com.melnevo.ide.commons.mappings.ResourceMappingResult;
import com.melnevo.ide.commons.mappings.services.IResourceMappingService;
import com.melnevo.ide.commons.mappings.services.MappingServiceUtils;
import com.melnevo.ide.commons.model.IdeCommit;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.model.VcsResourceReference;
import com.melnevo.ide.commons.notification.ENotificationCause;
import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.impl.ProjectNotFoundNotification;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.servers.MelnevoConnectionDetails;
import com.melnevo.ide.commons.servers.services.IProxyCredentialsService;
import com.melnevo.ide.commons.servers.services.IMelnevoServerManager;
import com.melnevo.ide.commons.servers.services.ITrustedCertificatesService;
import com.melnevo.ide.commons.servers.services.MelnevoServerManagerUtils;
import com.melnevo.ide.commons.ti.EImpactedTestsStrategy;
import com.melnevo.ide.commons.ti.IImpactedTestsFetchResult;
import com.melnevo.ide.commons.ti.IdeImpactedTestCase;
import com.melnevo.ide.commons.vcs.services.CheckoutUtils;
import com.melnevo.ide.commons.vcs.services.ICheckoutFactory;

import java.net.URI;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs all logic necessary to fetch impacted tests (coverage-based or similarity-based).
 */
public class FetchImpactedTestsRunner {

	private static final Logger LOGGER = LogManager.getLogger();

	private final INotificationService notificationService;

	private final ICheckoutFactory checkoutFactory;

	private final IResourceMappingService mappingService;

	private final IMelnevoServerManager serverManager;

	private final IProxyCredentialsService proxyCredentialsService;

	private final ITrustedCertificatesService trustedCertificatesStore;

	private final IMelnevoConnectorService connectorService;

	/**
	 * Looks up all seven collaborators from the registry once; nothing else is stored, so the
	 * runner keeps no state between calls to execute.
	 */
	public FetchImpactedTestsRunner(IServiceRegistry serviceRegistry) {
		this.notificationService = serviceRegistry.getService(INotificationService.class);
		this.checkoutFactory = serviceRegistry.getService(ICheckoutFactory.class);
		this.mappingService = serviceRegistry.getService(IResourceMappingService.class);
		this.serverManager = serviceRegistry.getService(IMelnevoServerManager.class);
		this.proxyCredentialsService = serviceRegistry.getService(IProxyCredentialsService.class);
		this.trustedCertificatesStore = serviceRegistry.getService(ITrustedCertificatesService.class);
		this.connectorService = serviceRegistry.getService(IMelnevoConnectorService.class);
	}

	/**
	 * An empty onlyPartitions means every partition the server knows; a null set fails in
	 * ImmutableSet.copyOf below. A negative maxCount disables local truncation of coverage
	 * results; for similarity it is passed to the server unchanged.
	 */
	public IImpactedTestsFetchResult execute(ResourceReference path, boolean onPreCommitBranch,
			EImpactedTestsStrategy strategy, Set<String> onlyPartitions, int maxCount) {
		LOGGER.traceEntry(null, path, onPreCommitBranch, strategy, onlyPartitions, maxCount);

		// CLI is always DIRECT
		String vcsBranch = CheckoutUtils.getCheckedOutBranch(checkoutFactory, path).orElse(null);

		// vcsBranch is null when no checked-out branch is found, and the reference is still built
		// with it. An empty mapping result becomes null and is turned into Failure by the check
		// below, without any further notification from this method.
		ResourceMappingResult mappingResult = MappingServiceUtils.getMappingResultOrReport(mappingService,
				new VcsResourceReference(path, vcsBranch), onPreCommitBranch, serverManager, notificationService,
				ENotificationCause.DIRECT, ENotificationSeverity.ERROR).orElse(null);
		if (mappingResult == null) {
			return LOGGER.traceExit(new IImpactedTestsFetchResult.Failure());
		}
		URI serverUrl = mappingResult.getServerUrl();
		MelnevoConnectionDetails connectionDetails = MelnevoServerManagerUtils
				.getConnectionDetailsOrReport(serverUrl, serverManager, proxyCredentialsService, trustedCertificatesStore,
						notificationService, ENotificationCause.DIRECT, ENotificationSeverity.ERROR).orElse(null);
		if (connectionDetails == null) {
			return LOGGER.traceExit(new IImpactedTestsFetchResult.Failure());
		}
		String projectId = mappingResult.getProjectId();

		// If the remote resource has no branch, head(null) is used. The baseline sits one ancestor
		// back, so only the changes between end and its predecessor are considered: for branch
		// main, end is the head of main and baseline the commit before it.
		IdeCommit end = IdeCommit.head(mappingResult.getRemoteResource().getBranch().orElse(null));
		IdeCommit baseline = end.ancestors(1);

		// The caller's set is copied into an immutable set, so later changes to it by the caller
		// cannot affect the fetch.
		IImpactedTestsFetchResult result = fetchImpactedTests(connectionDetails, serverUrl, projectId, strategy,
				baseline, end, ImmutableSet.copyOf(onlyPartitions), maxCount);

		return LOGGER.traceExit(result);
	}

	private IImpactedTestsFetchResult fetchImpactedTests(MelnevoConnectionDetails connectionDetails, URI serverUrl,
			String projectId, EImpactedTestsStrategy strategy, IdeCommit baseline, IdeCommit end,
			ImmutableSet<String> onlyPartitions, int maxCount) {
		try {
			// The switch expression has no default, so adding a strategy constant stops
			// compilation until a case is added here.
			return switch (strategy) {
				case AUTO -> doAutoStrategyFetch(connectionDetails, projectId, baseline, end, onlyPartitions, maxCount);
				case COVERAGE ->
						doCoverageStrategyFetch(connectionDetails, projectId, baseline, end, onlyPartitions, maxCount);
				// SIMILARITY ignores onlyPartitions; false records that similarity was chosen
				// directly rather than as the AUTO fallback.
				case SIMILARITY -> doSimilarityStrategyFetch(connectionDetails, projectId, baseline, end, maxCount,
						false);
			};
		} catch (NetworkExceptionBase e) {
			// Both caught exception types end the same way: a notification, then Failure. Callers
			// therefore see a result, never these exceptions.
			LOGGER.catching(e);
			MelnevoConnectorServiceUtils.reportNetworkException(e, notificationService, ENotificationCause.DIRECT,
					ENotificationSeverity.ERROR);
			return new IImpactedTestsFetchResult.Failure();
		} catch (ProjectNotFoundException e) {
			LOGGER.catching(e);
			notificationService.reportNotification(ENotificationCause.DIRECT, ENotificationSeverity.ERROR,
					new ProjectNotFoundNotification(serverUrl, e.getProjectId()));
			return new IImpactedTestsFetchResult.Failure();
		}
	}

	private IImpactedTestsFetchResult doAutoStrategyFetch(MelnevoConnectionDetails connectionDetails,
			String projectId, IdeCommit baseline, IdeCommit end, ImmutableSet<String> onlyPartitions, int maxCount)
			throws NetworkExceptionBase, ProjectNotFoundException {
		// When the server reports no testwise-coverage partitions for end, AUTO switches to
		// similarity and flags the result as a fallback.
		ImmutableSet<String> serverPartitions = connectorService.getTestwiseCoveragePartitions(connectionDetails,
				projectId, end);
		if (serverPartitions.isEmpty()) {
			return doSimilarityStrategyFetch(connectionDetails, projectId, baseline, end, maxCount, true);
		}
		return doCoverageStrategyFetchAgainstPartitions(connectionDetails, projectId, baseline, end, serverPartitions,
				onlyPartitions, maxCount);
	}

	/**
	 * Unlike AUTO, this path never falls back: a server with no partitions yields a coverage
	 * result with an empty test list.
	 */
	private IImpactedTestsFetchResult doCoverageStrategyFetch(MelnevoConnectionDetails connectionDetails,
			String projectId, IdeCommit baseline, IdeCommit end, ImmutableSet<String> onlyPartitions, int maxCount)
			throws NetworkExceptionBase, ProjectNotFoundException {
		ImmutableSet<String> serverPartitions = connectorService.getTestwiseCoveragePartitions(connectionDetails,
				projectId, end);
		return doCoverageStrategyFetchAgainstPartitions(connectionDetails, projectId, baseline, end, serverPartitions,
				onlyPartitions, maxCount);
	}

	private IImpactedTestsFetchResult doCoverageStrategyFetchAgainstPartitions(MelnevoConnectionDetails connectionDetails,
			String projectId, IdeCommit baseline, IdeCommit end, ImmutableSet<String> serverPartitions,
			ImmutableSet<String> onlyPartitions, int maxCount) throws NetworkExceptionBase, ProjectNotFoundException {
		final ImmutableSet<String> queriedPartitions;
		final ImmutableSet<String> unknownPartitions;

		// Example: server partitions {unit, ui} and onlyPartitions {ui, perf} give queried {ui}
		// and unknown {perf}. If none of the requested partitions exist, queried is empty and no
		// test request is sent.
		if (onlyPartitions.isEmpty()) {
			queriedPartitions = serverPartitions;
			unknownPartitions = ImmutableSet.of();
		} else {
			queriedPartitions = Sets.intersection(serverPartitions, onlyPartitions).immutableCopy();
			unknownPartitions = Sets.difference(onlyPartitions, serverPartitions).immutableCopy();
		}

		final ImmutableList<IdeImpactedTestCase> impactedTests;
		if (queriedPartitions.isEmpty()) {
			impactedTests = ImmutableList.of();
		} else {
			// The server returns the full list; the maxCount limit is applied only afterwards, on
			// the client.
			impactedTests = truncate(connectorService.getImpactedTests(connectionDetails,
					projectId, baseline, end, queriedPartitions), maxCount);
		}
		// serverPartitions is passed unfiltered alongside the queried and unknown sets, so the
		// result reports both what exists and what was actually asked for.
		return new IImpactedTestsFetchResult.CoverageBasedSuccess(impactedTests, serverPartitions, queriedPartitions,
				unknownPartitions);
	}

	private static ImmutableList<IdeImpactedTestCase> truncate(ImmutableList<IdeImpactedTestCase> tests, int maxCount) {
		// Example: with 10 tests and maxCount 3 the first three are kept, maxCount 0 gives an
		// empty list, and -1 keeps all 10. Order is preserved as the server returned it.
		if (maxCount >= 0 && tests.size() > maxCount) {
			return tests.subList(0, maxCount);
		}
		return tests;
	}

	private IImpactedTestsFetchResult doSimilarityStrategyFetch(MelnevoConnectionDetails connectionDetails,
			String projectId, IdeCommit baseline, IdeCommit end, int maxCount, boolean isAutoFallback)
			throws NetworkExceptionBase, ProjectNotFoundException {
		// Here maxCount goes to the server instead of being applied locally, so any limit on the
		// returned list is the server's.
		ImmutableList<IdeImpactedTestCase> tests = connectorService.getRelatedTests(
				connectionDetails, projectId, baseline, end, maxCount);
		return new IImpactedTestsFetchResult.SimilarityBasedSuccess(tests, isAutoFallback);
	}

}
