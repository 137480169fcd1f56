package com.melnevo.ide.commons.findings.tasks.fetcher;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.collect.MoreCollectors.onlyElement;

import com.google.common.annotations.VisibleForTesting;
import com.melnevo.ide.commons.client.exceptions.ApiNotSupportedException;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.client.exceptions.ProjectNotFoundException;
import com.melnevo.ide.commons.client.services.IMelnevoConnectorService;
import com.melnevo.ide.commons.findings.EFindingFetchError;
import com.melnevo.ide.commons.findings.IdeFinding;
import com.melnevo.ide.commons.findings.IdeFindingUtils;
import com.melnevo.ide.commons.findings.IdePreCommitResult;
import com.melnevo.ide.commons.findings.IdePreCommitServerLimits;
import com.melnevo.ide.commons.findings.IdeTrackedFinding;
import com.melnevo.ide.commons.findings.PreCommitUploadItem;
import com.melnevo.ide.commons.findings.PreCommitUtils;
import com.melnevo.ide.commons.findings.services.IFetchFindingsTaskCache;
import com.melnevo.ide.commons.findings.services.IFindingFetchStateService;
import com.melnevo.ide.commons.lang.IdeToStringHelpers;
import com.melnevo.ide.commons.mappings.ResourceMappingResult;
import com.melnevo.ide.commons.mappings.services.IResourceMappingService;
import com.melnevo.ide.commons.model.IdeCommit;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.model.VcsResourceReference;
import com.melnevo.ide.commons.notification.ENotificationCause;
import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.Notifications;
import com.melnevo.ide.commons.notification.impl.ApiNotSupportedNotification;
import com.melnevo.ide.commons.notification.impl.ConnectionFailureNotification;
import com.melnevo.ide.commons.notification.impl.PreCommitProblemNotification;
import com.melnevo.ide.commons.notification.impl.ProjectNotFoundNotification;
import com.melnevo.ide.commons.notification.impl.ServerDisabledNotification;
import com.melnevo.ide.commons.notification.impl.ServerUrlNotFoundNotification;
import com.melnevo.ide.commons.notification.impl.UnsupportedTypeNotification;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.IResourceResolutionService;
import com.melnevo.ide.commons.plugin.services.TaskBase;
import com.melnevo.ide.commons.plugin.services.UnsupportedTypeException;
import com.melnevo.ide.commons.servers.AuthenticationInfo;
import com.melnevo.ide.commons.servers.services.IServerPropertiesCache;
import com.melnevo.ide.commons.servers.services.IMelnevoServerManager;
import com.melnevo.ide.commons.vcs.CheckoutUtils;
import com.melnevo.ide.commons.vcs.services.ICheckoutFactory;
import com.melnevo.ide.config.path.CodePath;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Base class for fetching findings for files that have been modified locally. The local contents are uploaded to a
 * pre-commit branch on the server, whose results are then polled until they are finished or a timeout is reached.
 */
abstract class PreCommitFindingsFetcherBase extends FindingsFetcherBase {

	protected static final Logger LOGGER = LogManager.getLogger(PreCommitFindingsFetcherBase.class);

	private static final String PRE_COMMIT_API_NOT_SUPPORTED_ERROR_MESSAGE = "Pre-commit findings could not be retrieved because the server does not support this feature";
	private static final String PRE_COMMIT_POLLING_TIME_OUT = "The pre-commit timed out";

	/** The timeout for the polling of pre-commit results. */
	private static final long POLLING_TIME_OUT_IN_MILLISECONDS = TimeUnit.MINUTES.toMillis(3);

	/**
	 * This is the pause in seconds before each poll of pending pre-commit results.
	 */
	private final int pollingIntervalInSec;

	protected final INotificationService notificationService;

	private final ICheckoutFactory checkoutFactory;

	protected final IMelnevoServerManager serverManager;

	private final IServerPropertiesCache serverPropertiesCache;

	protected final IMelnevoConnectorService connectorService;

	private final IResourceMappingService resourceMappingService;
	protected final IResourceResolutionService resourceResolutionService;
	protected final IFindingFetchStateService fetchFindingStateService;

	protected final IFetchFindingsTaskCache findingsCache;

	protected final ECacheBehaviour cacheBehaviour;

	/** Creates a new {@link PreCommitFindingsFetcherBase}. */
	PreCommitFindingsFetcherBase(IServiceRegistry serviceRegistry,
			Collection<ResourceReference> fetchResources,
			ENotificationCause causeForFetchingFindings,
			int pollingIntervalInSec,
			TaskBase ownerTask,
			ECacheBehaviour cacheBehaviour) {
		super(serviceRegistry, fetchResources, causeForFetchingFindings, ownerTask);
		// Only file references are accepted; a folder fails here with an IllegalArgumentException.
		checkArgument(fetchResources.stream().allMatch(ResourceReference::isFile),
				"The PreCommitFindingsFetcher does not support folders as ResourceReference.");

		this.pollingIntervalInSec = pollingIntervalInSec;
		this.cacheBehaviour = cacheBehaviour;
		this.findingsCache = serviceRegistry.getService(IFetchFindingsTaskCache.class);
		this.notificationService = serviceRegistry.getService(INotificationService.class);
		this.checkoutFactory = serviceRegistry.getService(ICheckoutFactory.class);
		this.serverManager = serviceRegistry.getService(IMelnevoServerManager.class);
		this.serverPropertiesCache = serviceRegistry.getService(IServerPropertiesCache.class);
		this.connectorService = serviceRegistry.getService(IMelnevoConnectorService.class);
		this.resourceMappingService = serviceRegistry.getService(IResourceMappingService.class);
		this.resourceResolutionService = serviceRegistry.getService(IResourceResolutionService.class);
		this.fetchFindingStateService = serviceRegistry.getService(IFindingFetchStateService.class);
	}

	@Override
	public final void doFetchFindings(Set<ResourceReference> fetchFileResources) throws InterruptedException {
		LOGGER.traceEntry(null, fetchFileResources);

		// Every requested file is marked pending before anything else. The isPending filters in
		// the failure handlers rely on this, so that a file already resolved by the cache, the
		// local limit check or a finished result is not overwritten with a failure.
		fetchFileResources.forEach(fetchFindingStateService::setFindingsFetchPending);

		List<PreCommitUploadItem> uploadItems = calculateUploadItems(fetchFileResources);
		// Only results that are not yet conclusive are returned. Conclusive ones have already been
		// handled.
		List<PreCommitResultItems> pendingResults = requestPreCommit(uploadItems);

		// The deadline is taken after the initial requests, so upload time does not count against
		// the three minutes. The loop sleeps before each poll. For example, with a 5 second
		// interval there are at most about 36 polls before the deadline.
		long end = System.currentTimeMillis() + POLLING_TIME_OUT_IN_MILLISECONDS;
		while (!pendingResults.isEmpty() && System.currentTimeMillis() < end) {
			Thread.sleep(TimeUnit.SECONDS.toMillis(pollingIntervalInSec));
			pendingResults = pollPreCommit(pendingResults);
			checkIfTaskCanceled();
		}

		// Results still pending at the deadline are reported once as a timeout. Each of their
		// files is marked as a NETWORK failure, so none stays pending.
		if (!pendingResults.isEmpty()) {
			notificationService.reportNotification(causeForFetchingFindings, ENotificationSeverity.ERROR,
					new PreCommitProblemNotification("POLLING_TIME_OUT", PRE_COMMIT_POLLING_TIME_OUT));
			pendingResults.stream().flatMap(result -> result.getUploadItems().stream()).forEach(
					upload -> fetchFindingStateService.setFindingsFetchFailure(
							upload.getLocalResource().getResource(), EFindingFetchError.NETWORK,
							PRE_COMMIT_POLLING_TIME_OUT));
		}

		LOGGER.traceExit();
	}

	/**
	 * Calculates pre-commit requests based on the given {@link ResourceReference}s of the modified files.
	 * Files whose findings can be read from the cache are not included.
	 */
	private List<PreCommitUploadItem> calculateUploadItems(Set<ResourceReference> fetchFileResources) {
		LOGGER.traceEntry(null, fetchFileResources);

		List<PreCommitUploadItem> uploadItems = new ArrayList<>();
		for (ResourceReference localResource : fetchFileResources) {
			// The branch may be null when no checked-out branch is known. It is then used both as
			// the base branch and when deriving the pre-commit branch name.
			String baseBranch = CheckoutUtils.getCheckedOutBranch(checkoutFactory, localResource).orElse(null);
			VcsResourceReference localVcsResource = new VcsResourceReference(localResource, baseBranch);
			ResourceMappingResult mappingResult = resourceMappingService.map(localVcsResource);
			if (!mappingResult.isSuccessful()) {
				notificationService.reportNotification(causeForFetchingFindings, ENotificationSeverity.WARNING,
						Notifications.mappingProblem(localResource, mappingResult.getMappingFailure()));
				findingStateService.setFindingsFetchFailure(localResource, EFindingFetchError.MAPPING, "Mapping problem.");
				continue;
			}

			AuthenticationInfo authenticationInfo = serverManager.getAuthenticationInfo(mappingResult.getServerUrl())
					.orElse(null);
			if (authenticationInfo == null) {
				notificationService.reportNotification(causeForFetchingFindings, ENotificationSeverity.ERROR,
						new ServerUrlNotFoundNotification(mappingResult.getServerUrl()));
				findingStateService.setFindingsFetchFailure(localResource, EFindingFetchError.MAPPING,
						String.format("Melnevo server %s unknown.", mappingResult.getServerUrl()));
				continue;
			}

			// Uploads go to a pre-commit branch derived from the user's authentication and the
			// base branch, not to the base branch itself.
			String precommitBranch = PreCommitUtils.getPreCommit3BranchName(authenticationInfo, baseBranch);
			try {
				String content = resourceResolutionService.readContents(localVcsResource.getResource()).orElse(null);

				PreCommitUploadItem uploadItem;
				// Missing content is treated as a deleted file and uploaded as a deletion on the
				// pre-commit branch.
				if (content != null) {
					uploadItem = PreCommitUploadItem
							.contentChanges(localVcsResource, mappingResult.getRemoteResource()
									.withNewBranch(precommitBranch), content);
				} else {
					uploadItem = PreCommitUploadItem.deletion(localVcsResource,
							mappingResult.getRemoteResource().withNewBranch(precommitBranch));
				}

				// The cache is checked only after the upload item is built because the lookup key
				// includes the item's content hash. A hit marks the file successful and leaves it
				// out of the upload.
				if (readFindingsFromCache(uploadItem)) {
					continue;
				}

				// An unreadable file is skipped, and the user only gets a warning about it.
				uploadItems.add(uploadItem);
			} catch (UnsupportedTypeException e) {
				// The contents can't be read, so this file is skipped and the user is notified
				notificationService.reportNotification(causeForFetchingFindings, ENotificationSeverity.WARNING,
						new UnsupportedTypeNotification(localResource));
				LOGGER.catching(e);
			}
		}

		return LOGGER.traceExit(uploadItems);
	}

	private boolean readFindingsFromCache(PreCommitUploadItem uploadItem) {
		// When the cache behaviour does not allow reading, every file is uploaded.
		if (!cacheBehaviour.shouldRead()) {
			return false;
		}

		ResourceReference localResource = uploadItem.getLocalResource().getResource();
		@Nullable List<IdeFinding> cachedFindings = findingsCache.getFindings(uploadItem.getRemoteResource(),
				uploadItem.getContentHash()).orElse(null);
		if (cachedFindings != null) {
			LOGGER.debug("Using cached {} findings for {}.", cachedFindings.size(), localResource);
			findingStateService.setFindingsFetchSuccessful(localResource, cachedFindings);
			return true;
		}

		return false;
	}

	/**
	 * Groups the given uploads per server and sends the pre-commit requests.
	 *
	 * @return Results that have not finished yet or an empty list if all results are complete.
	 */
	private List<PreCommitResultItems> requestPreCommit(List<PreCommitUploadItem> uploads) {
		LOGGER.traceEntry(null, uploads);

		// An empty upload list yields no groups and no requests. The returned list is then empty
		// and doFetchFindings skips polling.
		Map<URI, List<PreCommitUploadItem>> uploadsPerServer = uploads.stream()
				.collect(Collectors.groupingBy(PreCommitUploadItem::getServer));
		List<PreCommitResultItems> pendingResults = new ArrayList<>();
		for (Map.Entry<URI, List<PreCommitUploadItem>> entry : uploadsPerServer.entrySet()) {
			URI server = entry.getKey();
			List<PreCommitUploadItem> uploadsForServer = entry.getValue();
			AuthenticationInfo authenticationInfo = serverManager.getAuthenticationInfo(server).orElse(null);
			if (authenticationInfo == null) {
				notificationService.reportNotification(causeForFetchingFindings, ENotificationSeverity.ERROR,
						new ServerUrlNotFoundNotification(server));
				uploadsForServer.forEach(upload -> findingStateService.setFindingsFetchFailure(
						upload.getLocalResource().getResource(), EFindingFetchError.MAPPING,
						String.format("Melnevo server %s unknown.", server)));
				continue;
			}

			// Uploads for a disabled server are neither sent nor kept for polling.
			if (!serverManager.isServerEnabled(server)) {
				// A disabled server is always reported directly
				notificationService.reportNotification(ENotificationCause.DIRECT, ENotificationSeverity.ERROR,
						new ServerDisabledNotification(server));
				continue;
			}

			try {
				pendingResults.addAll(requestPrecommitForServer(server, authenticationInfo, uploadsForServer));
			} catch (NetworkExceptionBase e) {
				LOGGER.debug(() -> "Network exception for " + server, e);
				notificationService.reportNotification(causeForFetchingFindings, ENotificationSeverity.ERROR,
						new ConnectionFailureNotification(server, e.getServerState()));
				// Only files that are still pending are marked as failed. Files already resolved
				// for this server, for example by the local limit check, keep their state.
				uploadsForServer.stream().filter(this::isPending).forEach(
						upload -> findingStateService.setFindingsFetchFailure(
								upload.getLocalResource().getResource(), EFindingFetchError.NETWORK, e.getMessage()));
			} catch (ApiNotSupportedException e) {
				LOGGER.debug(() -> "API not supported for " + server, e);
				String lowestSupportedServerVersion = e.getLowestSupportedServerVersion();
				notificationService.reportNotification(causeForFetchingFindings, ENotificationSeverity.ERROR,
						new ApiNotSupportedNotification(server, lowestSupportedServerVersion,
								PRE_COMMIT_API_NOT_SUPPORTED_ERROR_MESSAGE));
				uploadsForServer.stream().filter(this::isPending).forEach(
						upload -> findingStateService.setFindingsFetchFailure(
								upload.getLocalResource().getResource(), EFindingFetchError.API,
								PRE_COMMIT_API_NOT_SUPPORTED_ERROR_MESSAGE));
			}
		}

		return LOGGER.traceExit(pendingResults);
	}

	/**
	 * Fills the server properties cache for the given server, then requests pre-commit results per project.
	 *
	 * @return Results that have not finished yet or an empty list if all results are complete.
	 */
	private List<PreCommitResultItems> requestPrecommitForServer(
			URI server,
			AuthenticationInfo authenticationInfo,
			List<PreCommitUploadItem> filteredUploads)
			throws NetworkExceptionBase, ApiNotSupportedException {

		LOGGER.traceEntry(null, server, authenticationInfo, filteredUploads);

		// This must run before requestPrecommitForProject because the local limit checker reads
		// the limits from this cache. A network failure here aborts every upload for this server
		// through the caller's catch.
		fillServerPropertiesCache(server, authenticationInfo);

		Map<String, List<PreCommitUploadItem>> uploadsPerProject = filteredUploads.stream()
				.collect(Collectors.groupingBy(PreCommitUploadItem::getMelnevoProject));
		List<PreCommitResultItems> pendingResults = new ArrayList<>();
		for (Map.Entry<String, List<PreCommitUploadItem>> entry : uploadsPerProject.entrySet()) {
			String projectId = entry.getKey();
			List<PreCommitUploadItem> uploadsForProject = entry.getValue();
			try {
				pendingResults.addAll(
						requestPrecommitForProject(server, authenticationInfo, projectId, uploadsForProject));
			} catch (ProjectNotFoundException e) {
				LOGGER.debug(() -> "Project " + projectId + " not found", e);
				notificationService.reportNotification(causeForFetchingFindings, ENotificationSeverity.ERROR,
						new ProjectNotFoundNotification(server, projectId));
				// A missing project fails only that project's pending uploads. Other projects on
				// the same server are still requested.
				uploadsForProject.stream().filter(this::isPending).forEach(
						upload -> findingStateService.setFindingsFetchFailure(
								upload.getLocalResource().getResource(), EFindingFetchError.NETWORK,
								String.format("Project %s does not exist", projectId)));
			}
		}
		return LOGGER.traceExit(pendingResults);
	}

	/**
	 * Ensures that the pre-commit limits of the given server are filled in the server properties cache.
	 */
	private void fillServerPropertiesCache(
			URI server,
			AuthenticationInfo info)
			throws NetworkExceptionBase {
		// Both limits are fetched again if either one is missing, so the two cached values always
		// come from the same server response.
		if (serverPropertiesCache.getMaxPreCommitFileCount(server).isEmpty()
				|| serverPropertiesCache.getMaxPreCommitFileSize(server).isEmpty()) {
			IdePreCommitServerLimits serverLimits = connectorService.getPreCommitServerLimits(server, info);
			serverPropertiesCache.setMaxPreCommitFileCount(server, serverLimits.getMaxPreCommitFileCount());
			serverPropertiesCache.setMaxPreCommitFileSize(server, serverLimits.getMaxPreCommitFileSize());
		}
	}

	/**
	 * Handles uploads violating the locally known upload limits directly and requests pre-commit results from the
	 * server for the remaining uploads, grouped by branch.
	 *
	 * @return Results that have not finished yet or an empty list if all results are complete.
	 */
	private List<PreCommitResultItems> requestPrecommitForProject(
			URI server, AuthenticationInfo authenticationInfo, String projectId,
			List<PreCommitUploadItem> filteredUploads) throws NetworkExceptionBase, ApiNotSupportedException,
			ProjectNotFoundException {
		LOGGER.traceEntry(null, server, authenticationInfo, projectId, filteredUploads);
		// The checker is built from the limits cached for this server. Its check splits this
		// project's uploads into violating and non-violating items.
		LocalUploadLimitsChecker uploadLimitsChecker = getUploadLimitsChecker(server);
		LocalUploadLimitsChecker.Result localUploadLimitCheckResult = uploadLimitsChecker.check(filteredUploads);
		List<PreCommitUploadItem> nonLimitViolatingUploads = filteredUploads;
		// Uploads that break a known limit are never sent. They get a locally built result, and
		// the return value is ignored because that result is handled right away. Only the
		// remaining uploads are requested.
		if (localUploadLimitCheckResult.foundAnyViolation()) {
			List<PreCommitUploadItem> uploadsViolatingUploadLimit = localUploadLimitCheckResult
					.getViolatingUploadItems();
			LOGGER.trace("Uploads violating upload limit based on local information: {}",
					uploadsViolatingUploadLimit);
			handlePreCommitResult(uploadsViolatingUploadLimit,
					localUploadLimitCheckResult.createArtificialResultForViolations());
			nonLimitViolatingUploads = localUploadLimitCheckResult.getNonViolatingUploadItems();
		}

		// Each request is sent for a single branch
		List<PreCommitResultItems> pendingResults = new ArrayList<>();
		// Collectors.groupingBy rejects null keys, so the branch stays wrapped in an Optional
		// while grouping. Uploads without a known branch form their own group and are sent with a
		// null branch.
		Map<Optional<String>, List<PreCommitUploadItem>> uploadsPerBranch = nonLimitViolatingUploads.stream()
				.collect(Collectors.groupingBy(item -> item.getLocalResource().getBranch()));
		for (Map.Entry<Optional<String>, List<PreCommitUploadItem>> entry : uploadsPerBranch.entrySet()) {
			@Nullable
			String branch = entry.getKey().orElse(null);
			List<PreCommitUploadItem> uploadsForBranch = entry.getValue();
			pendingResults.addAll(
					requestPreCommitForBranch(server, authenticationInfo, projectId, branch, uploadsForBranch));
		}
		return LOGGER.traceExit(pendingResults);
	}

	/**
	 * Sends a pre-commit request to the server (for the given branch) and returns a result item if additional processing
	 * is necessary (e.g. if no results are present yet).
	 *
	 * @return A result item to be polled later or an empty list if the results were conclusive already.
	 */
	private List<PreCommitResultItems> requestPreCommitForBranch(
			URI server,
			AuthenticationInfo authenticationInfo,
			String projectId,
			@Nullable String branch,
			List<PreCommitUploadItem> uploadsForBranch) throws NetworkExceptionBase, ApiNotSupportedException,
			ProjectNotFoundException {
		LOGGER.traceEntry(null, server, authenticationInfo, projectId, uploadsForBranch);
		Map<CodePath, @Nullable String> uploadData = buildPreCommitUploadData(uploadsForBranch);
		IdePreCommitResult preCommitResult = connectorService.requestPreCommit3Result(server, authenticationInfo,
				projectId, branch, uploadData);
		LOGGER.debug("Request result: {}", preCommitResult);

		// If the first response is already conclusive, nothing is kept for polling.
		boolean resultWasHandled = handlePreCommitResult(uploadsForBranch, preCommitResult);
		if (!resultWasHandled) {
			return LOGGER.traceExit(List.of(new PreCommitResultItems(preCommitResult, uploadsForBranch)));
		}
		return LOGGER.traceExit(Collections.emptyList());
	}


	/**
	 * Returns an upload limit checker configured with the server's pre-commit limits retrieved to the cache
	 */
	private LocalUploadLimitsChecker getUploadLimitsChecker(URI serverUri) {
		// A limit missing from the cache becomes Integer.MAX_VALUE, which means no upload is
		// rejected locally for that limit.
		int maxFileCount = serverPropertiesCache.getMaxPreCommitFileCount(serverUri).orElse(Integer.MAX_VALUE);
		int maxFileSize = serverPropertiesCache.getMaxPreCommitFileSize(serverUri).orElse(Integer.MAX_VALUE);
		return new LocalUploadLimitsChecker(maxFileCount, maxFileSize);
	}

	/**
	 * Polls previous requests again and returns result items if additional processing is necessary (e.g. if no results
	 * are present yet).
	 *
	 * @return A result items that are not conclusive yet or an empty list. If the list is empty at the next polling
	 * iteration, all results were completed.
	 */
	private List<PreCommitResultItems> pollPreCommit(List<PreCommitResultItems> pendingResults) {
		LOGGER.traceEntry(null, pendingResults);

		Map<URI, List<PreCommitResultItems>> pendingResultsPerServer = pendingResults.stream()
				.collect(Collectors.groupingBy(PreCommitResultItems::getServer));
		List<PreCommitResultItems> stillPendingResults = new ArrayList<>();
		for (Map.Entry<URI, List<PreCommitResultItems>> entry : pendingResultsPerServer.entrySet()) {
			URI server = entry.getKey();
			List<PreCommitResultItems> results = entry.getValue();
			AuthenticationInfo authenticationInfo = serverManager.getAuthenticationInfo(server).orElse(null);
			if (authenticationInfo == null) {
				notificationService.reportNotification(causeForFetchingFindings, ENotificationSeverity.ERROR,
						new ServerUrlNotFoundNotification(server));
				// If the server is no longer known while polling, all its uploads are marked as
				// mapping failures and no longer polled.
				results.stream().flatMap(result -> result.getUploadItems().stream()).forEach(
						upload -> findingStateService.setFindingsFetchFailure(
								upload.getLocalResource().getResource(), EFindingFetchError.MAPPING,
								String.format("Melnevo server %s unknown.", server)));
				continue;
			}

			try {
				stillPendingResults.addAll(pollPreCommitForServer(server, authenticationInfo, results));
			} catch (NetworkExceptionBase e) {
				LOGGER.debug(() -> "Network exception for " + server, e);
				notificationService.reportNotification(causeForFetchingFindings, ENotificationSeverity.ERROR,
						new ConnectionFailureNotification(server, e.getServerState()));
				// On a network failure during polling, only still-pending files of this server's
				// results are marked as NETWORK failures.
				results.stream().flatMap(result -> result.getUploadItems().stream()).filter(this::isPending).forEach(
						upload -> findingStateService.setFindingsFetchFailure(
								upload.getLocalResource().getResource(), EFindingFetchError.NETWORK, e.getMessage()));
			} catch (ApiNotSupportedException e) {
				LOGGER.catching(e);
				String lowestSupportedServerVersion = e.getLowestSupportedServerVersion();
				notificationService.reportNotification(causeForFetchingFindings, ENotificationSeverity.ERROR,
						new ApiNotSupportedNotification(server, lowestSupportedServerVersion,
								PRE_COMMIT_API_NOT_SUPPORTED_ERROR_MESSAGE));
				results.stream().flatMap(result -> result.getUploadItems().stream()).forEach(
						upload -> findingStateService.setFindingsFetchFailure(
								upload.getLocalResource().getResource(), EFindingFetchError.API,
								PRE_COMMIT_API_NOT_SUPPORTED_ERROR_MESSAGE));
			}
		}

		return LOGGER.traceExit(stillPendingResults);
	}

	private List<PreCommitResultItems> pollPreCommitForServer(
			URI server, AuthenticationInfo authenticationInfo,
			List<PreCommitResultItems> pendingResultsToPoll)
			throws NetworkExceptionBase, ApiNotSupportedException {
		LOGGER.traceEntry(null, server, authenticationInfo, pendingResultsToPoll);

		// Results are polled per project, one poll for each pending result.
		Map<String, List<PreCommitResultItems>> resultsPerProject = pendingResultsToPoll.stream()
				.collect(Collectors.groupingBy(PreCommitResultItems::getMelnevoProject));
		List<PreCommitResultItems> stillPendingResults = new ArrayList<>();
		for (Map.Entry<String, List<PreCommitResultItems>> entry : resultsPerProject.entrySet()) {
			String projectId = entry.getKey();
			List<PreCommitResultItems> results = entry.getValue();
			stillPendingResults.addAll(pollPreCommitForProject(server, authenticationInfo, projectId, results));
		}
		return LOGGER.traceExit(stillPendingResults);
	}

	private List<PreCommitResultItems> pollPreCommitForProject(
			URI server, AuthenticationInfo info, String projectId,
			List<PreCommitResultItems> pendingResultsToPoll) throws NetworkExceptionBase, ApiNotSupportedException {
		LOGGER.traceEntry(null, server, info, pendingResultsToPoll);
		List<PreCommitResultItems> stillPendingResults = new ArrayList<>();
		for (PreCommitResultItems pendingResultToPoll : pendingResultsToPoll) {
			List<PreCommitUploadItem> uploads = pendingResultToPoll.getUploadItems();
			// Polling uses the token of the latest result. The new result replaces the old one in
			// the pending item, so the next round uses the newest token.
			String token = pendingResultToPoll.getPreCommitResult().getToken();
			List<CodePath> allUniformPaths = uploads.stream()
					.map(item -> item.getRemoteResource().getCodePath())
					.collect(Collectors.toList());
			IdePreCommitResult preCommitResult = connectorService.pollPreCommit3Result(server, info, projectId, token,
					allUniformPaths);
			LOGGER.debug("Polling result {} of {}", preCommitResult, pendingResultToPoll);
			// A handled result is dropped from polling. Otherwise the uploads are polled again
			// with the new result.
			boolean resultWasHandled = handlePreCommitResult(uploads, preCommitResult);
			if (!resultWasHandled) {
				stillPendingResults.add(new PreCommitResultItems(preCommitResult, uploads));
			}
		}
		return LOGGER.traceExit(stillPendingResults);
	}

	/**
	 * Reports all errors of the given result and handles the result if it has global errors or is finished.
	 *
	 * @return Whether the result was handled.
	 */
	private boolean handlePreCommitResult(List<PreCommitUploadItem> uploads, IdePreCommitResult preCommitResult) {
		// All global and per-path errors are reported on every call, including intermediate polls,
		// before deciding whether the result is conclusive.
		for (IdePreCommitResult.PreCommitErrorDetail detail : preCommitResult.getGlobalErrorDetails()) {
			notificationService.reportNotification(causeForFetchingFindings, getSeverity(detail),
					new PreCommitProblemNotification(detail.getType(), detail.getMessage()));
		}
		for (CodePath path : preCommitResult.getAnalyzedPathsWithErrors()) {
			for (IdePreCommitResult.PreCommitErrorDetail detail : preCommitResult.getErrors(path)) {
				notificationService.reportNotification(causeForFetchingFindings, getSeverity(detail),
						new PreCommitProblemNotification(detail.getType(), detail.getMessage()));
			}
		}
		// Global errors take precedence over a finished state. A result that has both goes to
		// handleGlobalErrorResults and is never passed to handleResults.
		if (preCommitResult.hasGlobalErrors()) {
			handleGlobalErrorResults(preCommitResult, uploads);
			return true;
		} else if (preCommitResult.isFinished()) {
			handleResults(preCommitResult, uploads);
			return true;
		} else {
			return false;
		}
	}

	private static ENotificationSeverity getSeverity(IdePreCommitResult.PreCommitErrorDetail detail) {
		// An error that invalidates the results is reported as ERROR; any other error is reported
		// as WARNING.
		if (detail.invalidatesResults()) {
			return ENotificationSeverity.ERROR;
		}
		return ENotificationSeverity.WARNING;
	}

	/** There was an error with this analysis. Retrieve the findings accumulated by this run. */
	private void handleGlobalErrorResults(IdePreCommitResult preCommitResult,
			Collection<PreCommitUploadItem> uploadItems) {
		// Only paths the server lists as analyzed are updated. Each one is marked as an API
		// failure but still carries the findings gathered so far.
		for (CodePath remotePath : preCommitResult.getAllAnalyzedPaths()) {
			PreCommitUploadItem correspondingUploadItem = getCorrespondingUploadItem(uploadItems, remotePath);
			List<IdeFinding> resolvedFindings = resolveFindings(preCommitResult, correspondingUploadItem, remotePath);
			fetchFindingStateService.setFindingsFetchFailure(correspondingUploadItem.getLocalResource().getResource(),
					EFindingFetchError.API, preCommitResult.getSquashedGlobalErrors(), resolvedFindings);
		}
	}

	protected static PreCommitUploadItem getCorrespondingUploadItem(Collection<PreCommitUploadItem> uploadItems,
			CodePath remotePath) {
		// onlyElement throws if no upload item or more than one upload item has this remote path.
		// Every analyzed path must therefore match exactly one upload of the request.
		return uploadItems.stream()
				.filter(item -> item.getRemoteResource().getCodePath().equals(remotePath))
				.collect(onlyElement());
	}

	protected static List<IdeFinding> resolveFindings(IdePreCommitResult preCommitResult,
			PreCommitUploadItem uploadItem,
			CodePath remotePath) {
		// The remote path must be the upload's own path, and every finding returned for it must
		// carry the same path.
		checkArgument(remotePath.equals(uploadItem.getRemoteResource().getCodePath()));
		List<IdeFinding> result = new ArrayList<>();
		Collection<IdeTrackedFinding> findingDtos = preCommitResult.getFindings(remotePath);
		for (IdeTrackedFinding findingDto : findingDtos) {
			checkArgument(Objects.equals(findingDto.codePath, uploadItem.getRemoteResource().getCodePath()),
					"UniformPath of DTO and RemoteResource need to match.");

			@Nullable
			String baseBranch = null;
			// The base branch comes from the finding's birth commit. It stays null if there is no
			// birth commit or the commit has no branch name.
			IdeCommit birthCommit = findingDto.birthCommit;
			if (birthCommit != null) {
				baseBranch = birthCommit.getBranchName().orElse(null);
			}

			// Findings that extractFinding cannot turn into an IdeFinding are dropped, so the
			// result may be smaller than the server's list.
			IdeFindingUtils.extractFinding(findingDto, baseBranch, uploadItem.getLocalResource().getResource(),
					uploadItem.getRemoteResource()).ifPresent(result::add);
		}

		return result;
	}


	/**
	 * Builds the upload data that is understood by the API.
	 */
	protected abstract Map<CodePath, @Nullable String> buildPreCommitUploadData(List<PreCommitUploadItem> uploadItems);

	/**
	 * Handles a finished pre-commit result for the given uploads.
	 */
	protected abstract void handleResults(IdePreCommitResult preCommitResult, Collection<PreCommitUploadItem> uploadItems);

	private boolean isPending(PreCommitUploadItem uploadItem) {
		return fetchFindingStateService.getFindingState(uploadItem.getLocalResource().getResource()).isPending();
	}

	/**
	 * Contains the result of a single request for a set of file upload candidates.
	 */
	@VisibleForTesting
	static final class PreCommitResultItems {

		private final IdePreCommitResult preCommitResult;
		private final List<PreCommitUploadItem> uploadItems;

		/** Creates a new {@link PreCommitResultItems}. */
		private PreCommitResultItems(IdePreCommitResult preCommitResult, List<PreCommitUploadItem> uploadItems) {
			// An empty item list is rejected because getServer and getMelnevoProject read the
			// first upload item.
			checkArgument(!uploadItems.isEmpty());
			this.preCommitResult = preCommitResult;
			this.uploadItems = uploadItems;
		}

		private IdePreCommitResult getPreCommitResult() {
			return preCommitResult;
		}

		private List<PreCommitUploadItem> getUploadItems() {
			return uploadItems;
		}

		private URI getServer() {
			// All items share one server and one project because they were grouped by both before
			// the request, so the first item stands for all.
			return uploadItems.stream().findFirst().orElseThrow(IllegalStateException::new).getServer();
		}

		private String getMelnevoProject() {
			return uploadItems.stream().findFirst().orElseThrow(IllegalStateException::new).getMelnevoProject();
		}

		/**
		 * Equality is by value over the result and the upload list.
		 */
		@Override
		public boolean equals(Object other) {
			if (this == other) {
				return true;
			}
			if (other == null || getClass() != other.getClass()) {
				return false;
			}
			PreCommitResultItems that = (PreCommitResultItems) other;
			return Objects.equals(preCommitResult, that.preCommitResult) && Objects.equals(uploadItems,
					that.uploadItems);
		}

		@Override
		public int hashCode() {
			return Objects.hash(preCommitResult, uploadItems);
		}

		@Override
		public String toString() {
			return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
		}
	}
}
