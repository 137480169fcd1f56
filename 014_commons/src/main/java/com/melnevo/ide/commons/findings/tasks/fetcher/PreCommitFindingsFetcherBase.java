/*
 * Finds pre-commit findings for local file changes: local files are mapped to remote server
 * locations and keyed by a hash of their branch and content. The items are grouped per server,
 * project and branch, and one request is sent per group. Groups whose result is still pending are
 * then polled until none is pending, and each group's result is passed to a callback. Callers
 * build items with buildUploadItems before passing them to fetchPreCommitResults, and subclasses
 * supply the upload payload and may react to per-file failures. Failures of the three handled call
 * kinds are reported through the notification service and onFetchError instead of being thrown.
 */
package com.melnevo.ide.commons.findings.tasks.fetcher;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.hash.HashCode;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;
import com.melnevo.ide.commons.client.ApiNotSupportedException;
import com.melnevo.ide.commons.client.ProjectNotFoundException;
import com.melnevo.ide.commons.client.ServiceCallUtils;
import com.melnevo.ide.commons.client.services.IMelnevoConnectorService;
import com.melnevo.ide.commons.client.services.MelnevoConnectorUtils;
import com.melnevo.ide.commons.findings.EFindingFetchError;
import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.findings.PreCommitResult;
import com.melnevo.ide.commons.findings.PreCommitUploadItem;
import com.melnevo.ide.commons.findings.PreCommitUploadTarget;
import com.melnevo.ide.commons.findings.services.IFindingFetchStateService;
import com.melnevo.ide.commons.mappings.MappingUtils;
import com.melnevo.ide.commons.mappings.ResourceMappingResult;
import com.melnevo.ide.commons.mappings.services.IResourceMappingService;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.model.VcsResourceReference;
import com.melnevo.ide.commons.notification.ENotificationCause;
import com.melnevo.ide.commons.notification.Notifications;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.IResourceResolutionService;
import com.melnevo.ide.commons.plugin.services.TaskBase;
import com.melnevo.ide.commons.servers.EMelnevoServerState;
import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.ide.commons.servers.services.IServerCredentialsManager;
import com.melnevo.ide.commons.vcs.services.ICheckoutFactory;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.PreCommitUploadData;
import org.solmerio.engine.service.shared.client.ServiceCallException;

/** Base class for fetching pre-commit findings for local changes. */
abstract class PreCommitFindingsFetcherBase extends FindingsFetcherBase {

	/** Access to the logger. */
	protected static final Logger LOGGER = LogManager.getLogger(PreCommitFindingsFetcherBase.class);

	/** Hash function for the content of the local resources. */
	private static final HashFunction HASHER = Hashing.goodFastHash(128);

	/**
	 * Shared by the request path and the poll path, both as the per-file error text given to
	 * onFetchError and in the user notification.
	 */
	private static final String PRE_COMMIT_API_NOT_SUPPORTED_ERROR_MESSAGE = "Pre-commit findings could not be retrieved because the server does not support this feature";

	/** The polling interval in seconds. */
	private final int pollingIntervalInSec;

	/**
	 * This and the following service fields are looked up once from the service registry in the
	 * constructor and are shared with subclasses.
	 */
	protected final IMelnevoConnectorService connectorService;

	protected final INotificationService notificationService;

	protected final ICheckoutFactory checkoutFactory;

	protected final IServerCredentialsManager credentialsManager;

	protected final IResourceMappingService resourceMappingService;

	protected final IResourceResolutionService resourceResolutionService;

	protected final IFindingFetchStateService fetchFindingStateService;

	PreCommitFindingsFetcherBase(IServiceRegistry serviceRegistry, Collection<ResourceReference> fetchResources,
			ENotificationCause causeForFetchingFindings, int pollingIntervalInSec, TaskBase ownerTask) {
		super(fetchResources, causeForFetchingFindings, ownerTask);
		// Runs after the superclass constructor but before any service lookup, so a folder in the
		// input fails with IllegalArgumentException and no services are fetched.
		Preconditions.checkArgument(fetchResources.stream().allMatch(ResourceReference::isFile),
				"The PreCommitFindingsFetcher does not support folders as ResourceReference.");
		this.pollingIntervalInSec = pollingIntervalInSec;
		this.notificationService = serviceRegistry.getService(INotificationService.class);
		this.checkoutFactory = serviceRegistry.getService(ICheckoutFactory.class);
		this.credentialsManager = serviceRegistry.getService(IServerCredentialsManager.class);
		this.connectorService = serviceRegistry.getService(IMelnevoConnectorService.class);
		this.resourceMappingService = serviceRegistry.getService(IResourceMappingService.class);
		this.resourceResolutionService = serviceRegistry.getService(IResourceResolutionService.class);
		this.fetchFindingStateService = serviceRegistry.getService(IFindingFetchStateService.class);
	}

	/**
	 * A null list counts as no findings, but an empty list counts as having findings, so "not
	 * fetched" stays distinguishable from "fetched and empty".
	 */
	protected static boolean hasFindings(List<Finding> findings) {
		return findings != null;
	}

	protected static boolean hasNoFindings(List<Finding> findings) {
		return !hasFindings(findings);
	}

	/** Fetches pre-commit results. */
	protected final void fetchPreCommitResults(Collection<PreCommitUploadItem> uploadItems,
			Consumer<PreCommitResultItems> resultCallback) {
		// A target whose request failed has no map entry, so the callback is never called for its
		// items; those items were already passed to onFetchError.
		LOGGER.traceEntry(null, uploadItems);
		Map<PreCommitUploadTarget, PreCommitResultItems> preCommitTargetsAndResults = requestPreCommitResults(
				uploadItems);
		LOGGER.debug("Pre-Commit results: {}", preCommitTargetsAndResults);
		// Return the finished pre-commit results
		preCommitTargetsAndResults.values().stream().filter(result -> !result.isPending()).forEach(resultCallback);

		// Guava returns a filtered view over the immutable result map; pollPreCommitResults copies
		// it into a HashMap before replacing entries.
		Map<PreCommitUploadTarget, PreCommitResultItems> pendingPreCommitTargetsAndResults = Maps.filterValues(
				preCommitTargetsAndResults, PreCommitResultItems::isPending);

		try {
			// Poll for missing ones
			Collection<PreCommitResultItems> preCommitResults = pollPreCommitResults(
					pendingPreCommitTargetsAndResults);
			preCommitResults.forEach(resultCallback);
		} catch (InterruptedException e) {
			LOGGER.catching(e);
		} finally {
			LOGGER.traceExit();
		}
	}

	/**
	 * Sends one request per upload target and collects only the targets whose request did not
	 * throw one of the handled exceptions.
	 */
	private Map<PreCommitUploadTarget, PreCommitResultItems> requestPreCommitResults(
			Collection<PreCommitUploadItem> uploadItems) {
		ImmutableMap.Builder<PreCommitUploadTarget, PreCommitResultItems> preCommitTargetsAndResults = ImmutableMap
				.builder();

		// group all upload items that share an upload target (e.g. same project, branch and
		// server)
		Map<PreCommitUploadTarget, List<PreCommitUploadItem>> uploadTargetsAndItems = bundleUploadItems(uploadItems);

		// Each key appears once after grouping, so the immutable map builder never meets a
		// duplicate key when build is called.
		uploadTargetsAndItems
				.forEach((uploadTarget, uploadItem) -> requestPreCommitResult(preCommitTargetsAndResults, uploadTarget,
						uploadItem));

		return preCommitTargetsAndResults.build();
	}

	// group all upload items that share an upload target (e.g. same project, branch and server)
	// => only one request per target is needed
	private static Map<PreCommitUploadTarget, List<PreCommitUploadItem>> bundleUploadItems(
			Collection<PreCommitUploadItem> uploadItems) {
		// Items land in one group only when their computed targets are equal, so grouping depends
		// on PreCommitUploadTarget's equality.
		return uploadItems.stream().collect(Collectors.groupingBy(PreCommitFindingsFetcherBase::determineUploadTarget));
	}

	private static PreCommitUploadTarget determineUploadTarget(PreCommitUploadItem uploadItem) {
		RemoteResourceReference remoteResourceReference = uploadItem.getRemoteResource();
		// A reference without a branch gets a null branch, so such files on the same server and
		// project share their own group apart from any branch group.
		return new PreCommitUploadTarget(remoteResourceReference.getServerUrl(),
				remoteResourceReference.getMelnevoProject(), remoteResourceReference.getBranch().orElse(null));
	}

	private void requestPreCommitResult(
			ImmutableMap.Builder<PreCommitUploadTarget, PreCommitResultItems> preCommitTargetsAndResults,
			PreCommitUploadTarget uploadTarget, List<PreCommitUploadItem> uploadItems)  {
		LOGGER.traceEntry("Requesting pre-commit results for {} @ {} ", uploadTarget.getProjectId(), uploadTarget.getServerUrl());
		try {
			// The payload comes from the subclass; exceptions other than the three caught below
			// propagate out of fetchPreCommitResults.
			PreCommitUploadData preCommitUploadData = buildPreCommitUploadData(uploadItems);
			PreCommitResult result = sendPreCommitRequest(uploadTarget, preCommitUploadData);
			preCommitTargetsAndResults.put(uploadTarget, new PreCommitResultItems(result, uploadItems));
		} catch (ServiceCallException e) {
			LOGGER.catching(e);
			// Each file of the failed group is marked individually, while the notification below
			// is raised once for the whole target.
			uploadItems.forEach(item -> onFetchError(item.getLocalResource(), EFindingFetchError.NETWORK, e.getStatusMessage()));
			notificationService.reportNotification(causeForFetchingFindings, Notifications
					.connectionError(uploadTarget.getServerUrl(), MelnevoConnectorUtils.deduceServerStateFromException(e)));
		} catch (ProjectNotFoundException e) {
			LOGGER.catching(e);
			// Project-not-found is passed to onFetchError with the NETWORK error kind, like the
			// other two handled failures.
			uploadItems.forEach(item -> onFetchError(item.getLocalResource(), EFindingFetchError.NETWORK, e.getMessage()));
			notificationService.reportNotification(causeForFetchingFindings,
					Notifications.projectNotFound(uploadTarget.getServerUrl(), uploadTarget.getProjectId()));
		} catch (ApiNotSupportedException e) {
			LOGGER.catching(e);
			uploadItems.forEach(item -> onFetchError(item.getLocalResource(), EFindingFetchError.NETWORK, PreCommitFindingsFetcherBase.PRE_COMMIT_API_NOT_SUPPORTED_ERROR_MESSAGE));
			notificationService.reportNotification(causeForFetchingFindings,
					Notifications.apiNotSupported(uploadTarget.getServerUrl(), e.getLowestSupportedServerVersion(),
							PreCommitFindingsFetcherBase.PRE_COMMIT_API_NOT_SUPPORTED_ERROR_MESSAGE));
		}
		LOGGER.traceExit();
	}

	/**
	 * Builds the request body for one target's items; all items in the list share the same server,
	 * project and branch.
	 */
	protected abstract PreCommitUploadData buildPreCommitUploadData(List<PreCommitUploadItem> uploadItems);

	/** Marks that finding cannot be fetched. */
	@SuppressWarnings({"unused", "WeakerAccess"})
	protected void onFetchError(ResourceReference localResourceReference, EFindingFetchError error, String message) {
		// empty implementation since we don't want to
		// force all subclasses to implement this method
	}

	/**
	 * A file that cannot be mapped triggers a notification and a MAPPING failure in the fetch
	 * state service and is left out. Each mapped file becomes an item with its remote reference
	 * and content key. The result is an immutable set, so equal items collapse into one.
	 */
	@SuppressWarnings("resource") protected final Set<PreCommitUploadItem> buildUploadItems(
			Collection<ResourceReference> fetchFileResources) {
		LOGGER.traceEntry(null, fetchFileResources);
		ImmutableSet.Builder<PreCommitUploadItem> uploadItems = ImmutableSet.builder();
		for (ResourceReference localResource : fetchFileResources) {
			ResourceMappingResult mappingResult = resourceMappingService.map(localResource);
			if (!mappingResult.isSuccessful()) {
				notificationService.reportNotification(causeForFetchingFindings,
						Notifications.mappingProblem(localResource, mappingResult.getMappingFailure()));
				fetchFindingStateService
						.setFindingsFetchFailure(localResource, EFindingFetchError.MAPPING, "Mapping problem.");
				continue;
			}

			// The base branch comes from the local checkout and may be absent; it decides both the
			// remote branch reference and part of the content key.
			String baseBranch = MappingUtils.getBranch(checkoutFactory, localResource, mappingResult).orElse(null);
			RemoteResourceReference remoteResource = mappingResult
					.getMappedResource(new VcsResourceReference(localResource, baseBranch));
			// The key changes when either the file content or its base branch changes.
			HashCode hashCode = generateContentHashKey(baseBranch, localResource);
			uploadItems.add(new PreCommitUploadItem(localResource, remoteResource, hashCode.toString()));
		}
		return LOGGER.traceExit(uploadItems.build());
	}

	private @NonNull PreCommitResult sendPreCommitRequest(PreCommitUploadTarget uploadTarget,
			PreCommitUploadData preCommitUploadData)
			throws ServiceCallException, ApiNotSupportedException, ProjectNotFoundException {

		// An unknown server URL raises a serverUrlNotFound notification here and then a
		// ServiceCallException. requestPreCommitResult catches it and reports a second,
		// connection-error notification for the same target.
		NamedServerDetails server = credentialsManager.getServer(uploadTarget.getServerUrl()).orElse(null);

		if (server == null) {
			notificationService.reportNotification(causeForFetchingFindings,
					Notifications.serverUrlNotFound(uploadTarget.getServerUrl()));
			throw new ServiceCallException("Server URL not found: " + uploadTarget.getServerUrl().toString());
		}

		// The result is returned whether it is successful, pending with a token, or carries global
		// errors; callers tell these apart through isPending.
		PreCommitResult preCommitResult = connectorService
				.requestPreCommit3Result(server, uploadTarget.getProjectId(), uploadTarget.getBranch(),
						preCommitUploadData);
		if (preCommitResult.isSuccessful()) {
			LOGGER.debug("Got {} findings.", preCommitResult.getAllFindings().size());
		} else if (preCommitResult.isPending()) {
			LOGGER.debug("Got token: {}.", preCommitResult.getToken());
		} else if (preCommitResult.hasGlobalErrors()) {
			// Newlines in the squashed error text are replaced with HTML breaks before logging.
			LOGGER.error("Error while fetching pre-commit findings: {}", preCommitResult.getSquashedGlobalErrors().replace("\n", "<br>"));
		}
		return preCommitResult;
	}

	/**
	 * Returns at once with an empty list for a null or empty map. The copy is the only map that
	 * polling rounds modify. If a ServiceCallException escapes the repeated polling, every item of
	 * the originally pending targets is passed to onFetchError, including targets that had already
	 * finished, and an empty list is returned so no results are delivered.
	 */
	private Collection<PreCommitResultItems> pollPreCommitResults(
			@Nullable Map<PreCommitUploadTarget, PreCommitResultItems> preCommitTargetsAndResults)
			throws InterruptedException {
		if (preCommitTargetsAndResults == null || preCommitTargetsAndResults.isEmpty()) {
			return Collections.emptyList();
		}
		Map<PreCommitUploadTarget, PreCommitResultItems> workingPreCommitTargetsAndResults = new HashMap<>(
				preCommitTargetsAndResults);
		try {
			// Each attempt returns an empty Optional while any target is still pending and the
			// whole value collection once none is.
			return ServiceCallUtils.pollRepeatedly(() -> pollPreCommitResultsAttempt(workingPreCommitTargetsAndResults),
					pollingIntervalInSec, TimeUnit.SECONDS);
		} catch (ServiceCallException e) {
			LOGGER.catching(e);
			EMelnevoServerState serverState = MelnevoConnectorUtils.deduceServerStateFromException(e);
			// notify all pending findings that the service call failed
			preCommitTargetsAndResults.values().stream().flatMap(items -> items.uploadItems.stream()).forEach(
					item -> onFetchError(item.getLocalResource(), EFindingFetchError.NETWORK,
							serverState.getDescription()));
			return Collections.emptyList();
		}
	}

	/**
	 * One polling round: it first checks for task cancellation over all local files involved, then
	 * returns the collected results if nothing is pending. Otherwise it polls each unfinished
	 * target once, stores the new result, and returns empty so that the next round checks again.
	 */
	@SuppressWarnings("RedundantCast")
	private Optional<Collection<PreCommitResultItems>> pollPreCommitResultsAttempt(
			Map<PreCommitUploadTarget, PreCommitResultItems> workingPreCommitTargetsAndResults)
			throws InterruptedException {
		checkIfTaskCanceled(
				workingPreCommitTargetsAndResults.values().stream().map(PreCommitResultItems::getUploadItems)
						.flatMap(Collection::stream).map(PreCommitUploadItem::getLocalResource)
						.collect(Collectors.toSet()));

		// This check runs before polling, so the results of a round are seen only in the following
		// round, one interval later.
		if (workingPreCommitTargetsAndResults.values().stream().noneMatch(PreCommitResultItems::isPending)) {
			return Optional.of(workingPreCommitTargetsAndResults.values());
		}
		for (Map.Entry<PreCommitUploadTarget, PreCommitResultItems> targetAndResult : workingPreCommitTargetsAndResults
				.entrySet()) {
			PreCommitResult preCommitResult = targetAndResult.getValue().getPreCommitResult();
			// Finished targets are skipped so that a completed or failed target is not polled
			// again in later rounds.
			if (preCommitResult.isFinished()) {
				continue;
			}

			// The poll sends the remote uniform paths of every file in the group together with the
			// token from the previous result.
			List<String> allUniformPaths = targetAndResult.getValue().getUploadItems().stream()
					.map(item -> item.getRemoteResource().getUniformPath().toString()).collect(Collectors.toList());

			PreCommitUploadTarget uploadTarget = targetAndResult.getKey();
			PreCommitResult newResult;
			try {
				newResult = pollPreCommitResult(uploadTarget, preCommitResult.getToken(), allUniformPaths);
			} catch (ServiceCallException e) {
				LOGGER.catching(e);
				EMelnevoServerState serverState = MelnevoConnectorUtils.deduceServerStateFromException(e);
				notificationService.reportNotification(causeForFetchingFindings,
						Notifications.connectionError(uploadTarget.getServerUrl(), serverState));

				targetAndResult.getValue().uploadItems.stream().map(PreCommitUploadItem::getLocalResource)
						.forEach(resourceReference -> onFetchError(resourceReference, EFindingFetchError.NETWORK, e.getStatusMessage()));

				// A synthetic finished result with a global error replaces the pending one, so
				// this target stops being polled and its failure still reaches the callback.
				newResult = PreCommitResult.finished()
						.addGlobalError("SERVER_NOT_REACHABLE", serverState.getDescription(), true)
						.build();
			}
			LOGGER.debug("Pre-Commit polling results: {}", newResult);

			// HashMap.replace on a key that is already present only swaps the value, so changing
			// the map while iterating its entry set does not break the iteration.
			workingPreCommitTargetsAndResults
					.replace(uploadTarget, new PreCommitResultItems(newResult, targetAndResult.getValue().getUploadItems()));

		}
		return Optional.empty();
	}

	/**
	 * Unlike sendPreCommitRequest, a missing server or an unsupported API becomes a finished
	 * result with a global error instead of an exception; only ServiceCallException reaches the
	 * caller.
	 */
	private PreCommitResult pollPreCommitResult(PreCommitUploadTarget uploadTarget, String token, Collection<String> allUniformPaths)
			throws ServiceCallException {
		LOGGER.traceEntry("Attempting to poll pre-commit results for {} @ {} (Token: {})", uploadTarget.getProjectId(), uploadTarget.getServerUrl(), token);
		NamedServerDetails server = credentialsManager.getServer(uploadTarget.getServerUrl()).orElse(null);
		if (server == null) {
			notificationService
					.reportNotification(causeForFetchingFindings, Notifications.serverUrlNotFound(uploadTarget.getServerUrl()));
			String error = String.format("Server %s not reachable", uploadTarget.getServerUrl());
			// The polling round treats this as finished and stops polling the target on later
			// rounds.
			return LOGGER.traceExit(PreCommitResult.finished().addGlobalError("SERVER_NOT_REACHABLE", error, true).build());
		}

		try {
			PreCommitResult result = connectorService
					.pollPreCommit3Result(server, uploadTarget.getProjectId(), token, allUniformPaths);
			return LOGGER.traceExit(result);
		} catch (ApiNotSupportedException e) {
			LOGGER.catching(e);
			this.notificationService.reportNotification(causeForFetchingFindings, Notifications.apiNotSupported(uploadTarget.getServerUrl(), e.getLowestSupportedServerVersion(), PreCommitFindingsFetcherBase.PRE_COMMIT_API_NOT_SUPPORTED_ERROR_MESSAGE));
			return LOGGER.traceExit(PreCommitResult.finished().addGlobalError("PRE_COMMIT_NOT_SUPPORTED", PreCommitFindingsFetcherBase.PRE_COMMIT_API_NOT_SUPPORTED_ERROR_MESSAGE, true).build());
		}
	}

	/**
	 * The key is the branch name, if any, followed by the file content, hashed as UTF-8 bytes. For
	 * branch "main" and content "abc" it hashes the bytes of "mainabc". Unreadable content adds an
	 * empty string, so only the branch counts. Guava's goodFastHash is seeded per process, so keys
	 * are comparable only within one run.
	 */
	private HashCode generateContentHashKey(@Nullable String branch, ResourceReference localResource) {
		StringBuilder contentKey = new StringBuilder();

		if (branch != null) {
			contentKey.append(branch);
		}
		contentKey.append(resourceResolutionService.readContents(localResource).orElse(""));

		return HASHER.hashBytes(contentKey.toString().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Pairs one target's server result with the upload items it covers. Polling swaps in a new
	 * instance instead of changing an existing one, so the result and items always belong
	 * together.
	 */
	protected static class PreCommitResultItems {
		private final PreCommitResult preCommitResult;
		private final List<PreCommitUploadItem> uploadItems;

		private PreCommitResultItems(PreCommitResult preCommitResult, List<PreCommitUploadItem> uploadItems) {
			this.preCommitResult = preCommitResult;
			this.uploadItems = uploadItems;
		}

		PreCommitResult getPreCommitResult() {
			return preCommitResult;
		}

		List<PreCommitUploadItem> getUploadItems() {
			return uploadItems;
		}

		/**
		 * Private, yet used by the enclosing class through method references, which Java allows
		 * for nested classes.
		 */
		private boolean isPending() {
			return preCommitResult.isPending();
		}
	}
}
