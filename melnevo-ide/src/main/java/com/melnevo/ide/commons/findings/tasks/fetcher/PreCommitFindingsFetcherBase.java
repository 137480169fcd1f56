package com.melnevo.ide.commons.findings.tasks.fetcher;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.collect.MoreCollectors.onlyElement;

import com.google.common.annotations.VisibleForTesting;
import com.melnevo.ide.commons.client.exceptions.ApiNotSupportedException;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.client.exceptions.ProjectNotFoundException;
import com.melnevo.ide.commons.client.services.IMelnevoConnectorService;
import com.melnevo.ide.commons.client.services.MelnevoConnectorServiceUtils;
import com.melnevo.ide.commons.findings.EFindingFetchFailureCause;
import com.melnevo.ide.commons.findings.FindingsFetchFailure;
import com.melnevo.ide.commons.findings.FindingsFetchSuccess;
import com.melnevo.ide.commons.findings.IdeFinding;
import com.melnevo.ide.commons.findings.IdeFindingUtils;
import com.melnevo.ide.commons.findings.IdePreCommitResult;
import com.melnevo.ide.commons.findings.IdePreCommitServerLimits;
import com.melnevo.ide.commons.findings.IdeTrackedFinding;
import com.melnevo.ide.commons.findings.PreCommitUploadItem;
import com.melnevo.ide.commons.findings.PreCommitUtils;
import com.melnevo.ide.commons.findings.services.IFetchFindingsTaskCache;
import com.melnevo.ide.commons.findings.services.IFindingFetchStateService;
import com.melnevo.ide.commons.mappings.ResourceMappingResult;
import com.melnevo.ide.commons.mappings.services.IResourceMappingService;
import com.melnevo.ide.commons.mappings.services.MappingServiceUtils;
import com.melnevo.ide.commons.model.IdeCommit;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.model.VcsResourceReference;
import com.melnevo.ide.commons.notification.ENotificationCause;
import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.impl.PreCommitProblemNotification;
import com.melnevo.ide.commons.notification.impl.ProjectNotFoundNotification;
import com.melnevo.ide.commons.notification.impl.ServerDisabledNotification;
import com.melnevo.ide.commons.notification.impl.UnsupportedTypeNotification;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.IResourceResolutionService;
import com.melnevo.ide.commons.plugin.services.TaskBase;
import com.melnevo.ide.commons.plugin.services.UnsupportedTypeException;
import com.melnevo.ide.commons.servers.MelnevoConnectionDetails;
import com.melnevo.ide.commons.servers.services.IMelnevoServerManager;
import com.melnevo.ide.commons.servers.services.IProxyCredentialsService;
import com.melnevo.ide.commons.servers.services.IServerPropertiesCache;
import com.melnevo.ide.commons.servers.services.ITrustedCertificatesService;
import com.melnevo.ide.commons.servers.services.MelnevoServerManagerUtils;
import com.melnevo.ide.commons.util.lang.IdeToStringHelpers;
import com.melnevo.ide.commons.vcs.services.CheckoutUtils;
import com.melnevo.ide.commons.vcs.services.ICheckoutFactory;
import com.melnevo.ide.config.path.CodePath;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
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

	private static final String PRE_COMMIT_POLLING_TIME_OUT = "The pre-commit timed out";

	/** The timeout for the polling of pre-commit results. */
	private static final long POLLING_TIME_OUT_IN_MILLISECONDS = TimeUnit.MINUTES.toMillis(3);

	/**
	 * This is the pause in seconds before each poll of pending pre-commit results.
	 */
	private final int pollingIntervalInSec;

	/** Whether the pre-commit branch is reset on the server before the new contents are analyzed. */
	private final boolean reset;

	protected final INotificationService notificationService;

	private final ICheckoutFactory checkoutFactory;

	protected final IMelnevoServerManager serverManager;

	private final IProxyCredentialsService proxyCredentialsService;

	private final ITrustedCertificatesService trustedCertificatesStore;

	private final IServerPropertiesCache serverPropertiesCache;

	protected final IMelnevoConnectorService connectorService;

	private final IResourceMappingService resourceMappingService;
	protected final IResourceResolutionService resourceResolutionService;
	protected final IFindingFetchStateService fetchFindingStateService;

	protected final IFetchFindingsTaskCache findingsCache;

	protected final ECacheBehaviour cacheBehaviour;

	/**
	 * The connection details per server, determined once per fetcher so that an unknown server is reported only
	 * once. An empty value marks an unknown server.
	 */
	private final Map<URI, Optional<MelnevoConnectionDetails>> connectionDetailsPerServer = new HashMap<>();

	/** Creates a new {@link PreCommitFindingsFetcherBase}. */
	PreCommitFindingsFetcherBase(IServiceRegistry serviceRegistry,
			Collection<ResourceReference> fetchResources,
			ENotificationCause causeForFetchingFindings,
			int pollingIntervalInSec,
			TaskBase<?> ownerTask,
			ECacheBehaviour cacheBehaviour,
			boolean reset) {
		super(serviceRegistry, fetchResources, causeForFetchingFindings, ownerTask);
		// Only file references are accepted; a folder fails here with an IllegalArgumentException.
		checkArgument(fetchResources.stream().allMatch(ResourceReference::isFile),
				"The PreCommitFindingsFetcher does not support folders as ResourceReference.");

		this.pollingIntervalInSec = pollingIntervalInSec;
		this.cacheBehaviour = Objects.requireNonNull(cacheBehaviour);
		this.reset = reset;
		this.findingsCache = serviceRegistry.getService(IFetchFindingsTaskCache.class);
		this.notificationService = serviceRegistry.getService(INotificationService.class);
		this.checkoutFactory = serviceRegistry.getService(ICheckoutFactory.class);
		this.serverManager = serviceRegistry.getService(IMelnevoServerManager.class);
		this.proxyCredentialsService = serviceRegistry.getService(IProxyCredentialsService.class);
		this.trustedCertificatesStore = serviceRegistry.getService(ITrustedCertificatesService.class);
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
		// the three minutes. The loop sleeps before each poll. For example, with a 1 second
		// interval there are at most about 180 polls before the deadline.
		long end = System.currentTimeMillis() + POLLING_TIME_OUT_IN_MILLISECONDS;
		while (!pendingResults.isEmpty() && System.currentTimeMillis() < end) {
			Thread.sleep(TimeUnit.SECONDS.toMillis(pollingIntervalInSec));
			checkIfTaskCanceled();
			pendingResults = pollPreCommit(pendingResults);
		}

		// Results still pending at the deadline are reported once as a timeout. Each of their
		// files is marked as a NETWORK failure, so none stays pending.
		if (!pendingResults.isEmpty()) {
			notificationService.reportNotification(causeForFetchingFindings, ENotificationSeverity.ERROR,
					new PreCommitProblemNotification("POLLING_TIME_OUT", PRE_COMMIT_POLLING_TIME_OUT));
			pendingResults.stream().flatMap(result -> result.getUploadItems().stream())
					.forEach(upload -> setFailed(upload, EFindingFetchFailureCause.NETWORK,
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
			// The branch may be null when no checked-out branch is known; the mapping service then
			// decides the branch.
			String vcsBranch = CheckoutUtils.getCheckedOutBranch(checkoutFactory, localResource).orElse(null);
			ResourceMappingResult mappingResult = MappingServiceUtils.getMappingResultOrReport(
					resourceMappingService, new VcsResourceReference(localResource, vcsBranch), notificationService,
					causeForFetchingFindings, ENotificationSeverity.WARNING).orElse(null);
			if (mappingResult == null) {
				// The mapping problem has already been reported.
				fetchFindingStateService.setFindingsFetchFailed(localResource,
						FindingsFetchFailure.of(EFindingFetchFailureCause.MAPPING, "Mapping problem."));
				continue;
			}

			URI server = mappingResult.getServerUrl();
			MelnevoConnectionDetails connectionDetails = getConnectionDetails(server).orElse(null);
			if (connectionDetails == null) {
				fetchFindingStateService.setFindingsFetchFailed(localResource,
						FindingsFetchFailure.of(EFindingFetchFailureCause.MAPPING,
								String.format("Melnevo server %s unknown.", server)));
				continue;
			}

			// The base branch is the branch of the mapped remote resource (the configured or the VCS
			// branch). Without one, the default branch of the project is used.
			String baseBranch = mappingResult.getRemoteResource().getBranch().orElse(null);
			if (baseBranch == null) {
				baseBranch = getDefaultBranch(connectionDetails, mappingResult);
				if (baseBranch == null) {
					continue;
				}
			}

			// Uploads go to a pre-commit branch derived from the user's credentials and the base
			// branch, not to the base branch itself.
			String precommitBranch =
					PreCommitUtils.getPreCommit3BranchName(connectionDetails.getServerCredentials(), baseBranch);
			VcsResourceReference localVcsResource = new VcsResourceReference(localResource, baseBranch);
			RemoteResourceReference remoteResource =
					mappingResult.getRemoteResource().withNewBranch(precommitBranch);
			try {
				String content = resourceResolutionService.readContents(localResource).orElse(null);

				// Missing content is treated as a deleted file and uploaded as a deletion on the
				// pre-commit branch.
				PreCommitUploadItem uploadItem;
				if (content != null) {
					uploadItem = PreCommitUploadItem.contentChanges(localVcsResource, remoteResource, content);
				} else {
					uploadItem = PreCommitUploadItem.deletion(localVcsResource, remoteResource);
				}

				// The cache is checked only after the upload item is built because the lookup key
				// includes the item's content hash. A hit marks the file successful and leaves it
				// out of the upload.
				if (readFindingsFromCache(uploadItem)) {
					continue;
				}

				uploadItems.add(uploadItem);
			} catch (UnsupportedTypeException e) {
				// The contents can't be read, so this file is skipped and the user is notified.
				LOGGER.catching(e);
				notificationService.reportNotification(causeForFetchingFindings, ENotificationSeverity.WARNING,
						new UnsupportedTypeNotification(localResource));
				fetchFindingStateService.setFindingsFetchFailed(localResource,
						FindingsFetchFailure.of(EFindingFetchFailureCause.MAPPING, "Unsupported file type."));
			}
		}

		return LOGGER.traceExit(uploadItems);
	}

	/**
	 * Returns the connection details of the given server. An unknown server is reported once and yields an empty
	 * result.
	 */
	private Optional<MelnevoConnectionDetails> getConnectionDetails(URI server) {
		return connectionDetailsPerServer.computeIfAbsent(server,
				url -> MelnevoServerManagerUtils.getConnectionDetailsOrReport(url, serverManager,
						proxyCredentialsService, trustedCertificatesStore, notificationService,
						causeForFetchingFindings, ENotificationSeverity.ERROR));
	}

	/**
	 * Returns the default branch of the mapped project, or null if it could not be determined. In that case the
	 * problem has been reported and the resource marked as failed.
	 */
	private @Nullable String getDefaultBranch(MelnevoConnectionDetails connectionDetails,
			ResourceMappingResult mappingResult) {
		try {
			return connectorService.getDefaultBranch(connectionDetails, mappingResult.getMelnevoProject());
		} catch (NetworkExceptionBase e) {
			LOGGER.catching(e);
			MelnevoConnectorServiceUtils.reportNetworkException(e, notificationService, causeForFetchingFindings,
					ENotificationSeverity.ERROR);
			fetchFindingStateService.setFindingsFetchFailed(mappingResult.getLocalResource().getResource(),
					FindingsFetchFailure.of(EFindingFetchFailureCause.NETWORK, e.getMessage()));
			return null;
		}
	}

	private boolean readFindingsFromCache(PreCommitUploadItem uploadItem) {
		// When the cache behaviour does not allow reading, every file is uploaded.
		if (!cacheBehaviour.shouldRead()) {
			return false;
		}

		ResourceReference localResource = uploadItem.getLocalResource().getResource();
		Optional<? extends List<IdeFinding>> cachedFindings =
				findingsCache.getFindings(uploadItem.getRemoteResource(), uploadItem.getContentHash());
		if (cachedFindings.isPresent()) {
			LOGGER.debug("Using cached {} findings for {}.", cachedFindings.get().size(), localResource);
			fetchFindingStateService.setFindingsFetchSuccessful(localResource,
					FindingsFetchSuccess.of(cachedFindings.get()));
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
			// Upload items are only created for servers with connection details.
			MelnevoConnectionDetails connectionDetails =
					getConnectionDetails(server).orElseThrow(IllegalStateException::new);

			// Uploads for a disabled server are neither sent nor kept for polling.
			if (!serverManager.isServerEnabled(server)) {
				// A disabled server is always reported directly
				notificationService.reportNotification(ENotificationCause.DIRECT, ENotificationSeverity.ERROR,
						new ServerDisabledNotification(server));
				uploadsForServer.forEach(upload -> setFailed(upload, EFindingFetchFailureCause.NETWORK,
						String.format("Melnevo server %s is disabled.", server)));
				continue;
			}

			try {
				pendingResults.addAll(requestPrecommitForServer(connectionDetails, uploadsForServer));
			} catch (NetworkExceptionBase e) {
				handleNetworkException(e, uploadsForServer);
			}
		}

		return LOGGER.traceExit(pendingResults);
	}

	/**
	 * Reports the given exception and marks the uploads that are still pending as failed. Files already resolved,
	 * for example by the local limit check, keep their state.
	 */
	private void handleNetworkException(NetworkExceptionBase e, List<PreCommitUploadItem> uploads) {
		LOGGER.debug(() -> "Network exception for " + e.getServerUrl(), e);
		MelnevoConnectorServiceUtils.reportNetworkException(e, notificationService, causeForFetchingFindings,
				ENotificationSeverity.ERROR);
		EFindingFetchFailureCause cause = EFindingFetchFailureCause.NETWORK;
		if (e instanceof ApiNotSupportedException) {
			cause = EFindingFetchFailureCause.API;
		}
		for (PreCommitUploadItem upload : uploads) {
			if (isPending(upload)) {
				setFailed(upload, cause, e.getMessage());
			}
		}
	}

	/**
	 * Fills the server properties cache for the given server, then requests pre-commit results per project.
	 *
	 * @return Results that have not finished yet or an empty list if all results are complete.
	 */
	private List<PreCommitResultItems> requestPrecommitForServer(MelnevoConnectionDetails connectionDetails,
			List<PreCommitUploadItem> uploadsForServer) throws NetworkExceptionBase {
		LOGGER.traceEntry(null, connectionDetails, uploadsForServer);

		// This must run before requestPrecommitForProject because the local limit checker reads
		// the limits from this cache. A network failure here aborts every upload for this server
		// through the caller's catch.
		fillServerPropertiesCache(connectionDetails);

		Map<String, List<PreCommitUploadItem>> uploadsPerProject = uploadsForServer.stream()
				.collect(Collectors.groupingBy(PreCommitUploadItem::getMelnevoProject));
		List<PreCommitResultItems> pendingResults = new ArrayList<>();
		for (Map.Entry<String, List<PreCommitUploadItem>> entry : uploadsPerProject.entrySet()) {
			String projectId = entry.getKey();
			List<PreCommitUploadItem> uploadsForProject = entry.getValue();
			try {
				pendingResults.addAll(requestPrecommitForProject(connectionDetails, projectId, uploadsForProject));
			} catch (ProjectNotFoundException e) {
				LOGGER.debug(() -> "Project " + projectId + " not found", e);
				URI server = connectionDetails.getServerCredentials().getServerUrl();
				notificationService.reportNotification(causeForFetchingFindings, ENotificationSeverity.ERROR,
						new ProjectNotFoundNotification(server, projectId));
				// A missing project fails only that project's pending uploads. Other projects on
				// the same server are still requested.
				uploadsForProject.stream().filter(this::isPending)
						.forEach(upload -> setFailed(upload, EFindingFetchFailureCause.NETWORK,
								String.format("Project %s does not exist", projectId)));
			}
		}
		return LOGGER.traceExit(pendingResults);
	}

	/**
	 * Ensures that the pre-commit limits of the given server are filled in the server properties cache.
	 */
	private void fillServerPropertiesCache(MelnevoConnectionDetails connectionDetails) throws NetworkExceptionBase {
		URI server = connectionDetails.getServerCredentials().getServerUrl();
		// Both limits are fetched again if either one is missing, so the two cached values always
		// come from the same server response.
		if (serverPropertiesCache.getMaxPreCommitFileCount(server).isEmpty()
				|| serverPropertiesCache.getMaxPreCommitFileSize(server).isEmpty()) {
			IdePreCommitServerLimits serverLimits = connectorService.getPreCommitServerLimits(connectionDetails);
			serverPropertiesCache.setMaxPreCommitFileCount(server, serverLimits.getMaxPreCommitFileCount());
			serverPropertiesCache.setMaxPreCommitFileSize(server, serverLimits.getMaxPreCommitFileSize());
		}
	}

	/**
	 * Requests pre-commit results from the server for the uploads of the given project, one request per base
	 * branch.
	 *
	 * @return Results that have not finished yet or an empty list if all results are complete.
	 */
	private List<PreCommitResultItems> requestPrecommitForProject(MelnevoConnectionDetails connectionDetails,
			String projectId, List<PreCommitUploadItem> uploadsForProject)
			throws NetworkExceptionBase, ProjectNotFoundException {
		LOGGER.traceEntry(null, connectionDetails, projectId, uploadsForProject);

		// Each request is sent for a single base branch. The local resources of the upload items
		// carry the base branch, which is always known at this point.
		Map<String, List<PreCommitUploadItem>> uploadsPerBranch = uploadsForProject.stream()
				.collect(Collectors.groupingBy(item -> item.getLocalResource().getBranch().orElseThrow()));
		List<PreCommitResultItems> pendingResults = new ArrayList<>();
		for (Map.Entry<String, List<PreCommitUploadItem>> entry : uploadsPerBranch.entrySet()) {
			pendingResults.addAll(requestPreCommitForBranch(connectionDetails, projectId, entry.getKey(),
					entry.getValue()));
		}
		return LOGGER.traceExit(pendingResults);
	}

	/**
	 * Handles uploads violating the locally known upload limits directly and sends a pre-commit request to the
	 * server (for the given branch) for the remaining uploads.
	 *
	 * @return A result item to be polled later or an empty list if the results were conclusive already.
	 */
	private List<PreCommitResultItems> requestPreCommitForBranch(MelnevoConnectionDetails connectionDetails,
			String projectId, String branch, List<PreCommitUploadItem> uploadsForBranch)
			throws NetworkExceptionBase, ProjectNotFoundException {
		LOGGER.traceEntry(null, connectionDetails, projectId, branch, uploadsForBranch);

		// Uploads that break a known limit are never sent. They get a locally built result, which
		// is handled right away. Only the remaining uploads are requested.
		LocalUploadLimitsChecker uploadLimitsChecker =
				getUploadLimitsChecker(connectionDetails.getServerCredentials().getServerUrl());
		LocalUploadLimitsChecker.Result localUploadLimitCheckResult = uploadLimitsChecker.check(uploadsForBranch);
		List<PreCommitUploadItem> nonLimitViolatingUploads = uploadsForBranch;
		if (localUploadLimitCheckResult.foundAnyViolation()) {
			List<PreCommitUploadItem> uploadsViolatingUploadLimit =
					localUploadLimitCheckResult.getViolatingUploadItems();
			LOGGER.trace("Uploads violating upload limit based on local information: {}",
					uploadsViolatingUploadLimit);
			handlePreCommitResult(uploadsViolatingUploadLimit,
					localUploadLimitCheckResult.createArtificialResultForViolations());
			nonLimitViolatingUploads = localUploadLimitCheckResult.getNonViolatingUploadItems();
		}
		if (nonLimitViolatingUploads.isEmpty()) {
			return LOGGER.traceExit(Collections.emptyList());
		}

		Map<CodePath, @Nullable String> uploadData = buildPreCommitUploadData(nonLimitViolatingUploads);
		IdePreCommitResult preCommitResult = connectorService.requestPreCommit3Result(connectionDetails, projectId,
				branch, uploadData, reset);
		LOGGER.debug("Request result: {}", preCommitResult);

		// If the first response is already conclusive, nothing is kept for polling.
		boolean resultWasHandled = handlePreCommitResult(nonLimitViolatingUploads, preCommitResult);
		if (!resultWasHandled) {
			return LOGGER.traceExit(
					List.of(new PreCommitResultItems(connectionDetails, preCommitResult, nonLimitViolatingUploads)));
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

		List<PreCommitResultItems> stillPendingResults = new ArrayList<>();
		for (PreCommitResultItems pendingResult : pendingResults) {
			try {
				stillPendingResults.addAll(pollPreCommitResult(pendingResult));
			} catch (NetworkExceptionBase e) {
				// Only this result's still-pending files are marked as failed.
				handleNetworkException(e, pendingResult.getUploadItems());
			}
		}

		return LOGGER.traceExit(stillPendingResults);
	}

	/**
	 * Polls the given result once.
	 *
	 * @return The result to poll again, or an empty list if it is conclusive now.
	 */
	private List<PreCommitResultItems> pollPreCommitResult(PreCommitResultItems pendingResultToPoll)
			throws NetworkExceptionBase {
		List<PreCommitUploadItem> uploads = pendingResultToPoll.getUploadItems();
		// Polling uses the token of the latest result. The new result replaces the old one in
		// the pending item, so the next round uses the newest token.
		String token = pendingResultToPoll.getPreCommitResult().getToken();
		List<CodePath> allCodePaths = uploads.stream().map(item -> item.getRemoteResource().getCodePath())
				.collect(Collectors.toList());
		IdePreCommitResult preCommitResult = connectorService.pollPreCommit3Result(
				pendingResultToPoll.getConnectionDetails(), pendingResultToPoll.getMelnevoProject(), token,
				allCodePaths);
		LOGGER.debug("Polling result {} of {}", preCommitResult, pendingResultToPoll);
		// A handled result is dropped from polling. Otherwise the uploads are polled again with
		// the new result.
		if (handlePreCommitResult(uploads, preCommitResult)) {
			return Collections.emptyList();
		}
		return List.of(new PreCommitResultItems(pendingResultToPoll.getConnectionDetails(), preCommitResult,
				uploads));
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
		// Paths the server lists as analyzed are marked as API failures but still carry the
		// findings gathered so far.
		for (CodePath remotePath : preCommitResult.getAllAnalyzedPaths()) {
			PreCommitUploadItem correspondingUploadItem = getCorrespondingUploadItem(uploadItems, remotePath);
			List<IdeFinding> resolvedFindings = resolveFindings(preCommitResult, correspondingUploadItem, remotePath);
			fetchFindingStateService.setFindingsFetchFailed(correspondingUploadItem.getLocalResource().getResource(),
					FindingsFetchFailure.of(EFindingFetchFailureCause.API, preCommitResult.getSquashedGlobalErrors(),
							resolvedFindings));
		}
		// All other uploads of the request fail as well, e.g. when the whole request broke a limit.
		for (PreCommitUploadItem uploadItem : uploadItems) {
			if (isPending(uploadItem)) {
				setFailed(uploadItem, EFindingFetchFailureCause.API, preCommitResult.getSquashedGlobalErrors());
			}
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
					"CodePath of DTO and RemoteResource need to match.");

			// The base branch comes from the finding's birth commit. It stays null if the commit has
			// no branch name.
			IdeCommit birthCommit = findingDto.birthCommit;
			String baseBranch = birthCommit.getBranchName().orElse(null);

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
		return fetchFindingStateService.isPending(uploadItem.getLocalResource().getResource());
	}

	private void setFailed(PreCommitUploadItem uploadItem, EFindingFetchFailureCause cause,
			@Nullable String message) {
		fetchFindingStateService.setFindingsFetchFailed(uploadItem.getLocalResource().getResource(),
				FindingsFetchFailure.of(cause, message));
	}

	/**
	 * Contains the result of a single request for a set of file upload candidates.
	 */
	@VisibleForTesting
	static final class PreCommitResultItems {

		private final MelnevoConnectionDetails connectionDetails;
		private final IdePreCommitResult preCommitResult;
		private final List<PreCommitUploadItem> uploadItems;

		/** Creates a new {@link PreCommitResultItems}. */
		private PreCommitResultItems(MelnevoConnectionDetails connectionDetails, IdePreCommitResult preCommitResult,
				List<PreCommitUploadItem> uploadItems) {
			// An empty item list is rejected because getMelnevoProject reads the first upload item.
			checkArgument(!uploadItems.isEmpty());
			this.connectionDetails = Objects.requireNonNull(connectionDetails);
			this.preCommitResult = Objects.requireNonNull(preCommitResult);
			this.uploadItems = uploadItems;
		}

		private MelnevoConnectionDetails getConnectionDetails() {
			return connectionDetails;
		}

		private IdePreCommitResult getPreCommitResult() {
			return preCommitResult;
		}

		private List<PreCommitUploadItem> getUploadItems() {
			return uploadItems;
		}

		private String getMelnevoProject() {
			// All items share one server, project and branch because they were grouped by them
			// before the request, so the first item stands for all.
			return uploadItems.get(0).getMelnevoProject();
		}

		/**
		 * Equality is by value over the connection, the result and the upload list.
		 */
		@Override
		public boolean equals(@Nullable Object other) {
			if (this == other) {
				return true;
			}
			if (other == null || getClass() != other.getClass()) {
				return false;
			}
			PreCommitResultItems that = (PreCommitResultItems) other;
			return connectionDetails.equals(that.connectionDetails) && preCommitResult.equals(that.preCommitResult)
					&& uploadItems.equals(that.uploadItems);
		}

		@Override
		public int hashCode() {
			return Objects.hash(connectionDetails, preCommitResult, uploadItems);
		}

		@Override
		public String toString() {
			return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
		}
	}
}
