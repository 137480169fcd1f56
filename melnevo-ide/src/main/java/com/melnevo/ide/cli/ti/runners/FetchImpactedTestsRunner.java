/*
 * Turns a checked-out project path into impacted tests from the server and returns either a
 * success or a Failure result. execute reads the checked-out branch, maps it to a server project
 * and URL, and then obtains connection details. Each lookup helper reports its own error
 * notification, and execute returns Failure when that helper yields nothing. The commit range runs
 * from the head of the mapped remote branch back to baseline. The chosen strategy method then
 * queries the connector service. Network and project-not-found exceptions from any strategy are
 * caught in fetchImpactedTests, reported with the stored cause and turned into Failure.
 */
package com.melnevo.ide.cli.ti.runners;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.client.exceptions.ProjectNotFoundException;
import com.melnevo.ide.commons.client.services.IMelnevoConnectorService;
import com.melnevo.ide.commons.client.services.MelnevoConnectorServiceUtils;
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
import java.util.Objects;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** A "command"-like class that runs the logic required for fetching impacted tests. */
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
	 * Passed with every notification this runner reports, so the user-facing message is attributed
	 * to whatever triggered the fetch; it is the only constructor argument checked for null.
	 */
	private final ENotificationCause cause;

	/**
	 * Resolves all collaborating services once from the registry, so one runner instance can serve
	 * repeated execute calls.
	 */
	public FetchImpactedTestsRunner(IServiceRegistry serviceRegistry, ENotificationCause cause) {
		notificationService = serviceRegistry.getService(INotificationService.class);
		checkoutFactory = serviceRegistry.getService(ICheckoutFactory.class);
		mappingService = serviceRegistry.getService(IResourceMappingService.class);
		serverManager = serviceRegistry.getService(IMelnevoServerManager.class);
		proxyCredentialsService = serviceRegistry.getService(IProxyCredentialsService.class);
		trustedCertificatesStore = serviceRegistry.getService(ITrustedCertificatesService.class);
		connectorService = serviceRegistry.getService(IMelnevoConnectorService.class);
		this.cause = Objects.requireNonNull(cause);
	}

	/**
	 * Fetches impacted tests for the given Melnevo project.
	 *
	 * @param path            path to the checked out project that should be used to determine the modified files from.
	 * @param onPreCommitBranch whether to run in the pre-commit branch mode or not.
	 * @param strategy        the strategy to select the tests with (between AUTO, COVERAGE, SIMILARITY)
	 * @param onlyPartitions  the partitions to restrict the impacted tests to. If empty considered all partitions
	 *                        available for the commit range.
	 * @param maxCount        the maximum number of tests to return, if non-negative. Negative values are considered
	 *                        as no limit.
	 * @return the fetched tests if successful or a failure describing the issue that occurred. Calls notification
	 * service to make sure the user is aware in any case about the issue.
	 **/
	public IImpactedTestsFetchResult execute(
			ResourceReference path,
			boolean onPreCommitBranch,
			EImpactedTestsStrategy strategy,
			Set<String> onlyPartitions,
			int maxCount
	) {
		LOGGER.traceEntry(null, path, onPreCommitBranch, strategy, onlyPartitions, maxCount);

		// A path that is not on a branch gives a null branch, and the mapping lookup then receives
		// a reference without one.
		String vcsBranch = CheckoutUtils.getCheckedOutBranch(checkoutFactory, path).orElse(null);
		VcsResourceReference vcsReference = new VcsResourceReference(path, vcsBranch);

		var mappingResult = MappingServiceUtils.getMappingResultOrReport(
				mappingService, vcsReference, onPreCommitBranch, serverManager, notificationService, cause,
				ENotificationSeverity.ERROR
		).orElse(null);
		// The mapping helper has already notified the user, so only the Failure result is returned
		// here without a second report.
		if (mappingResult == null) {
			return LOGGER.traceExit(new IImpactedTestsFetchResult.Failure());
		}
		URI serverUrl = mappingResult.getServerUrl();

		var connectionDetails = MelnevoServerManagerUtils.getConnectionDetailsOrReport(
				serverUrl, serverManager, proxyCredentialsService, trustedCertificatesStore, notificationService,
				cause, ENotificationSeverity.ERROR
		).orElse(null);
		if (connectionDetails == null) {
			return LOGGER.traceExit(new IImpactedTestsFetchResult.Failure());
		}

		String projectId = mappingResult.getMelnevoProject();
		// The end commit is the head of the remote branch from the mapping, not the local branch
		// read above; a mapping without a branch passes null to head.
		IdeCommit end = IdeCommit.head(mappingResult.getRemoteResource().getBranch().orElse(null));
		// The baseline is derived from end via ancestors(1), and every strategy queries the range
		// from baseline to end.
		IdeCommit baseline = end.ancestors(1);

		// ImmutableSet.copyOf throws NullPointerException for a null set or null elements, so
		// callers must pass an empty set to mean all partitions.
		var result = fetchImpactedTests(
				connectionDetails, serverUrl, projectId, strategy, baseline, end, ImmutableSet.copyOf(onlyPartitions),
				maxCount
		);
		return LOGGER.traceExit(result);
	}

	/**
	 * After successfully resolving the necessary data for querying the Melnevo Impacted Tests API, executes the
	 * query based on the specified strategy.
	 */
	private IImpactedTestsFetchResult fetchImpactedTests(
			MelnevoConnectionDetails connectionDetails,
			URI serverUrl,
			String projectId,
			EImpactedTestsStrategy strategy,
			IdeCommit baseline,
			IdeCommit end,
			ImmutableSet<String> onlyPartitions,
			int maxCount
	) {
		try {
			// The switch covers every strategy constant, so the compiler enforces a branch for
			// each one. SIMILARITY never looks at onlyPartitions and marks its result as not being
			// an AUTO fallback.
			return switch (strategy) {
				case AUTO ->
						doAutoStrategyFetch(connectionDetails, projectId, baseline, end, onlyPartitions, maxCount);
				case COVERAGE ->
						doCoverageStrategyFetch(connectionDetails, projectId, baseline, end, onlyPartitions, maxCount);
				case SIMILARITY -> doSimilarityStrategyFetch(
						connectionDetails, projectId, baseline, end, maxCount, false);
			};
		} catch (NetworkExceptionBase e) {
			// Logged before reporting so the stack trace survives even though the user only sees
			// the notification.
			LOGGER.catching(e);
			MelnevoConnectorServiceUtils.reportNetworkException(
					e, notificationService, cause, ENotificationSeverity.ERROR);
			return new IImpactedTestsFetchResult.Failure();
		} catch (ProjectNotFoundException e) {
			LOGGER.catching(e);
			// The notification names the project id carried by the exception together with the
			// server URL from the mapping.
			notificationService.reportNotification(cause, ENotificationSeverity.ERROR,
					new ProjectNotFoundNotification(serverUrl, e.getProjectId()));
			return new IImpactedTestsFetchResult.Failure();
		}
	}

	private IImpactedTestsFetchResult doAutoStrategyFetch(
			MelnevoConnectionDetails connectionDetails,
			String projectId,
			IdeCommit baseline,
			IdeCommit end,
			ImmutableSet<String> onlyPartitions,
			int maxCount
	) throws NetworkExceptionBase, ProjectNotFoundException {
		var serverPartitions = connectorService.getTestwiseCoveragePartitions(connectionDetails, projectId, end);
		// An empty partition set means the server has no testwise coverage for end, so AUTO falls
		// back to similarity and flags the result; requested partitions are ignored on that path.
		if (serverPartitions.isEmpty()) {
			return doSimilarityStrategyFetch(connectionDetails, projectId, baseline, end, maxCount, true);
		} else {
			return doCoverageStrategyFetchAgainstPartitions(
					connectionDetails, projectId, baseline, end, serverPartitions, onlyPartitions, maxCount);
		}
	}

	private IImpactedTestsFetchResult doCoverageStrategyFetch(
			MelnevoConnectionDetails connectionDetails,
			String projectId,
			IdeCommit baseline,
			IdeCommit end,
			ImmutableSet<String> onlyPartitions,
			int maxCount
	) throws NetworkExceptionBase, ProjectNotFoundException {
		// Unlike AUTO, this never falls back, so an empty server partition set yields an empty
		// coverage result rather than similarity tests.
		var serverPartitions = connectorService.getTestwiseCoveragePartitions(connectionDetails, projectId, end);
		return doCoverageStrategyFetchAgainstPartitions(
				connectionDetails, projectId, baseline, end, serverPartitions, onlyPartitions, maxCount);
	}

	private IImpactedTestsFetchResult doCoverageStrategyFetchAgainstPartitions(
			MelnevoConnectionDetails connectionDetails,
			String projectId,
			IdeCommit baseline,
			IdeCommit end,
			ImmutableSet<String> serverPartitions,
			ImmutableSet<String> onlyPartitions,
			int maxCount
	) throws NetworkExceptionBase, ProjectNotFoundException {
		ImmutableSet<String> queriedPartitions;
		ImmutableSet<String> unknownPartitions;
		// With no restriction every server partition is queried. For example, server {a, b} and
		// requested {b, c} give queried {b} and unknown {c}, so the caller can report partitions
		// the server does not know.
		if (onlyPartitions.isEmpty()) {
			queriedPartitions = serverPartitions;
			unknownPartitions = ImmutableSet.of();
		} else {
			queriedPartitions = Sets.intersection(serverPartitions, onlyPartitions).immutableCopy();
			unknownPartitions = Sets.difference(onlyPartitions, serverPartitions).immutableCopy();
		}

		ImmutableList<IdeImpactedTestCase> impactedTests;
		// Skips the request when nothing is left to query, and still returns a coverage success
		// with an empty test list.
		if (queriedPartitions.isEmpty()) {
			impactedTests = ImmutableList.of();
		} else {
			var resultWithoutLimit = connectorService.getImpactedTests(
					connectionDetails, projectId, baseline, end, queriedPartitions);
			// The limit is applied locally after the full list arrives, whereas the similarity
			// path hands maxCount to the connector.
			impactedTests = truncate(resultWithoutLimit, maxCount);
		}
		return new IImpactedTestsFetchResult.CoverageBasedSuccess(
				impactedTests, serverPartitions, queriedPartitions, unknownPartitions);
	}

	private static ImmutableList<IdeImpactedTestCase> truncate(
			ImmutableList<IdeImpactedTestCase> tests,
			int maxCount
	) {
		// With 5 tests, maxCount 3 keeps the first three, maxCount -1 keeps all five, and maxCount
		// 0 yields an empty list; the original order is kept.
		return maxCount < 0 || tests.size() <= maxCount ? tests : tests.subList(0, maxCount);
	}

	private IImpactedTestsFetchResult doSimilarityStrategyFetch(
			MelnevoConnectionDetails connectionDetails,
			String projectId,
			IdeCommit baseline,
			IdeCommit end,
			int maxCount,
			boolean isAutoFallback
	) throws NetworkExceptionBase, ProjectNotFoundException {
		// The limit goes to the connector as is and is not truncated here.
		ImmutableList<IdeImpactedTestCase> tests = connectorService.getRelatedTests(
				connectionDetails, projectId, baseline, end, maxCount);
		// The flag tells the caller whether these tests came from AUTO falling back because
		// coverage was missing.
		return new IImpactedTestsFetchResult.SimilarityBasedSuccess(tests, isAutoFallback);
	}
}
