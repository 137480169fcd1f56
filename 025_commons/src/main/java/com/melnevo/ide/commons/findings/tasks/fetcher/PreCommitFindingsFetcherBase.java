/*
 * Turns local file references into pre-commit upload items, groups them by server URL, project and
 * branch, and sends one analysis request per group to the server. Results that come back finished
 * go straight to the caller's callback. Pending ones are polled by token until none is pending,
 * and those results are then passed to the same callback. Failures at any stage become user
 * notifications plus calls to the onFetchError hook for each affected local resource.
 * fetchPreCommitResults expects upload items such as those buildUploadItems produces, and
 * subclasses supply the request payload through buildPreCommitUploadData.
 */
package com.melnevo.ide.commons.findings.tasks.fetcher;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.hash.HashCode;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;
import com.melnevo.ide.commons.client.RestClientUtils;
import com.melnevo.ide.commons.client.exceptions.ApiNotSupportedException;
import com.melnevo.ide.commons.client.exceptions.HttpException;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.client.exceptions.ProjectNotConfiguredCorrectlyException;
import com.melnevo.ide.commons.client.exceptions.ProjectNotFoundException;
import com.melnevo.ide.commons.client.services.IMelnevoConnectorService;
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
import com.melnevo.ide.commons.notification.INotification;
import com.melnevo.ide.commons.notification.Notifications;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.IResourceResolutionService;
import com.melnevo.ide.commons.plugin.services.TaskBase;
import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.ide.commons.servers.services.IServerCredentialsManager;
import com.melnevo.ide.commons.vcs.services.ICheckoutFactory;

import java.net.URI;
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

/** Base class for fetching pre-commit analysis results. */
abstract class PreCommitFindingsFetcherBase extends FindingsFetcherBase {

	protected static final Logger LOGGER = LogManager.getLogger(PreCommitFindingsFetcherBase.class);

	/**
	 * Guava's goodFastHash is seeded per process, so content keys built with it are only
	 * comparable within the same running JVM, not across restarts.
	 */
	private static final HashFunction HASHER = Hashing.goodFastHash(128);

	/**
	 * Used both as the notification text and as the global error message of the synthetic result
	 * built when polling hits an unsupported API.
	 */
	private static final String PRE_COMMIT_API_NOT_SUPPORTED_ERROR_MESSAGE = "Pre-commit findings could not be retrieved because the server does not support this feature";

	/**
	 * Handed to RestClientUtils.pollRepeatedly with TimeUnit.SECONDS as the wait between poll
	 * attempts.
	 */
	private final int pollingIntervalInSec;

	protected final INotificationService notificationService;

	protected final ICheckoutFactory checkoutFactory;

	protected final IServerCredentialsManager credentialsManager;

	protected final IMelnevoConnectorService connectorService;

	protected final IResourceMappingService resourceMappingService;

	protected final IResourceResolutionService resourceResolutionService;

	protected final IFindingFetchStateService fetchFindingStateService;

	PreCommitFindingsFetcherBase(IServiceRegistry serviceRegistry, Collection<ResourceReference> fetchResources,
								 ENotificationCause causeForFetchingFindings, int pollingIntervalInSec,
								 TaskBase ownerTask) {
		super(fetchResources, causeForFetchingFindings, ownerTask);
		// Throws IllegalArgumentException as soon as any reference is not a file; an empty
		// collection passes because allMatch is true on an empty stream.
		Preconditions.checkArgument(fetchResources.stream().allMatch(ResourceReference::isFile),
				"The PreCommitFindingsFetcher does not support folders as ResourceReference.");
		this.pollingIntervalInSec = pollingIntervalInSec;
		// Every service is looked up once here and kept for the fetcher's lifetime, so the
		// registry must already provide all of them at construction.
		notificationService = serviceRegistry.getService(INotificationService.class);
		checkoutFactory = serviceRegistry.getService(ICheckoutFactory.class);
		credentialsManager = serviceRegistry.getService(IServerCredentialsManager.class);
		connectorService = serviceRegistry.getService(IMelnevoConnectorService.class);
		resourceMappingService = serviceRegistry.getService(IResourceMappingService.class);
		resourceResolutionService = serviceRegistry.getService(IResourceResolutionService.class);
		fetchFindingStateService = serviceRegistry.getService(IFindingFetchStateService.class);
	}

	/** Returns whether the given findings list is present (not null). */
	protected static boolean hasFindings(List<Finding> findings) {
		// Only null counts as absent: an empty list returns true here, because it means findings
		// were fetched and none were found.
		return findings != null;
	}

	/**
	 * Returns whether the given findings list is absent (null).
	 */
	protected static boolean hasNoFindings(List<Finding> findings) {
		return !hasFindings(findings);
	}

	/**
	 * Fetches the pre-commit analysis results and hands them over to the resultCallback.
	 *
	 * @param resultCallback Handles the pre-commit findings.
	 * @param uploadItems    The resources along with the content that should be analyzed.
	 */
	protected final void fetchPreCommitResults(Collection<PreCommitUploadItem> uploadItems,
											   Consumer<PreCommitResultItems> resultCallback) {
		LOGGER.traceEntry(null, uploadItems);

		// Targets whose request failed have no entry in this map; their errors were already
		// reported inside requestPreCommitResult.
		Map<PreCommitUploadTarget, PreCommitResultItems> preCommitTargetsAndResults = requestPreCommitResults(uploadItems);
		LOGGER.debug("Pre-Commit results: {}", preCommitTargetsAndResults);

		// Maps.filterValues returns a live filtered view; it is safe here because the underlying
		// map is immutable.
		Map<PreCommitUploadTarget, PreCommitResultItems> pendingPreCommitTargetsAndResults = Maps.filterValues(preCommitTargetsAndResults,
				PreCommitResultItems::isPending);
		// Every result that is not pending, whether successful or carrying errors, is delivered
		// before polling starts, so callers see finished targets without waiting for slow ones.
		preCommitTargetsAndResults.values()
				.stream()
				.filter(result -> !result.isPending())
				.forEach(resultCallback);

		// pollPreCommitResults blocks until all pending targets finish; if the thread is
		// interrupted, the exception is logged and no polled results reach the callback.
		try {
			Collection<PreCommitResultItems> preCommitResults = pollPreCommitResults(pendingPreCommitTargetsAndResults);
			preCommitResults.forEach(resultCallback);
		} catch (InterruptedException e) {
			LOGGER.catching(e);
		} finally {
			LOGGER.traceExit();
		}
	}

	/**
	 * Requests the pre-commit results for every {@link PreCommitUploadItem} - grouped by the upload target - from the
	 * Melnevo server.
	 */
	private Map<PreCommitUploadTarget, PreCommitResultItems> requestPreCommitResults(
			Collection<PreCommitUploadItem> uploadItems) {
		// The builder would throw on a duplicate key, but the keys come from groupingBy, so each
		// target is put at most once.
		ImmutableMap.Builder<PreCommitUploadTarget, PreCommitResultItems> preCommitTargetsAndResults =
				ImmutableMap.builder();

		// groupingBy produces an ordinary map, so the order in which targets are requested is
		// unspecified.
		Map<PreCommitUploadTarget, List<PreCommitUploadItem>> uploadTargetsAndItems = bundleUploadItems(uploadItems);
		uploadTargetsAndItems.forEach(
				(uploadTarget, uploadItem) -> requestPreCommitResult(preCommitTargetsAndResults, uploadTarget,
						uploadItem));
		return preCommitTargetsAndResults.build();
	}

	/**
	 * Groups the {@link PreCommitUploadItem Upload Items} by their {@link PreCommitUploadTarget}.
	 */
	private static Map<PreCommitUploadTarget, List<PreCommitUploadItem>> bundleUploadItems(
			Collection<PreCommitUploadItem> uploadItems) {
		// The classifier never returns null, which groupingBy requires; items with equal targets
		// end up in one list and are sent in one request.
		return uploadItems.stream().collect(Collectors.groupingBy(PreCommitFindingsFetcherBase::determineUploadTarget));
	}

	private static PreCommitUploadTarget determineUploadTarget(PreCommitUploadItem uploadItem) {
		RemoteResourceReference remoteResourceReference = uploadItem.getRemoteResource();
		// A missing branch becomes null in the target. For example, two files of the same project,
		// one mapped to branch "main" and one with no branch, produce two separate targets and two
		// requests.
		return new PreCommitUploadTarget(remoteResourceReference.getServerUrl(),
				remoteResourceReference.getMelnevoProject(), remoteResourceReference.getBranch().orElse(null));
	}

	/**
	 * Requests the pre-commit analysis result for the provided {@link PreCommitUploadItem upload items} on the
	 * {@link PreCommitUploadTarget upload target}.
	 */
	private void requestPreCommitResult(
			ImmutableMap.Builder<PreCommitUploadTarget, PreCommitResultItems> preCommitTargetsAndResults,
			PreCommitUploadTarget uploadTarget, List<PreCommitUploadItem> uploadItems) {
		LOGGER.traceEntry("Requesting pre-commit results for {} @ {} ", uploadTarget.getProjectId(),
				uploadTarget.getServerUrl());
		try {
			// Only a successful send adds an entry. If any of the caught exceptions is thrown,
			// nothing is put for this target and the handlers notify the user and call
			// onFetchError for each of its items.
			PreCommitUploadData preCommitUploadData = buildPreCommitUploadData(uploadItems);
			PreCommitResult result = sendPreCommitRequest(uploadTarget, preCommitUploadData);
			preCommitTargetsAndResults.put(uploadTarget, new PreCommitResultItems(result, uploadItems));
		} catch (NetworkExceptionBase e) {
			LOGGER.catching(e);
			handleNetworkException(e, uploadTarget.getServerUrl(), uploadItems);
		} catch (ProjectNotFoundException e) {
			LOGGER.catching(e);
			// A missing project is recorded with EFindingFetchError.NETWORK rather than a separate
			// error type.
			handleException(Notifications.projectNotFound(uploadTarget.getServerUrl(), uploadTarget.getProjectId()),
					uploadItems, EFindingFetchError.NETWORK, e.getMessage());
		} catch (ApiNotSupportedException e) {
			LOGGER.catching(e);
			handleApiNotSupportedException(e, uploadTarget.getServerUrl(), uploadItems);
		}
		LOGGER.traceExit();
	}

	/**
	 * Subclasses turn the items of one target into the payload sent to the server; it is called
	 * once per target.
	 */
	protected abstract PreCommitUploadData buildPreCommitUploadData(List<PreCommitUploadItem> uploadItems);

	/**
	 * Called when fetching findings for a resource fails. Does nothing by default.
	 */
	protected void onFetchError(ResourceReference localResourceReference, EFindingFetchError error,
								String message) {
	}

	/**
	 * Resources that fail to map are reported, marked with a MAPPING failure in the fetch state
	 * service and skipped, so the returned set can be smaller than the input.
	 */
	protected final Set<PreCommitUploadItem> buildUploadItems(
			Collection<ResourceReference> fetchFileResources) {
		LOGGER.traceEntry(null, fetchFileResources);
		ImmutableSet.Builder<PreCommitUploadItem> uploadItems = ImmutableSet.builder();
		for (ResourceReference localResource : fetchFileResources) {
			ResourceMappingResult mappingResult = resourceMappingService.map(localResource);
			if (!mappingResult.isSuccessful()) {
				notificationService.reportNotification(causeForFetchingFindings,
						Notifications.mappingProblem(localResource, mappingResult.getMappingFailure()));
				fetchFindingStateService.setFindingsFetchFailure(localResource, EFindingFetchError.MAPPING,
						"Mapping problem.");
				continue;
			}

			// The branch comes from the checkout and mapping result and may be null; it feeds both
			// the remote reference and the content key.
			String baseBranch = MappingUtils.getBranch(checkoutFactory, localResource, mappingResult).orElse(null);
			RemoteResourceReference remoteResource = mappingResult.getMappedResource(
					new VcsResourceReference(localResource, baseBranch));

			// The key ties the upload to branch plus current content. For example, branch "main"
			// and content "x" hash the bytes of "mainx".
			HashCode hashCode = generateContentHashKey(baseBranch, localResource);
			uploadItems.add(new PreCommitUploadItem(localResource, remoteResource, hashCode.toString()));
		}
		return LOGGER.traceExit(uploadItems.build());
	}

	/**
	 * Sends the pre-commit analysis request to Melnevo.
	 */
	private @NonNull PreCommitResult sendPreCommitRequest(PreCommitUploadTarget uploadTarget,
														  PreCommitUploadData preCommitUploadData)
			throws NetworkExceptionBase, ApiNotSupportedException, ProjectNotFoundException {
		// The server must be registered in the credentials manager under exactly the target's URL;
		// otherwise the user is notified and ProjectNotConfiguredCorrectlyException is thrown.
		NamedServerDetails server = credentialsManager.getServer(uploadTarget.getServerUrl()).orElse(null);
		if (server == null) {
			notificationService.reportNotification(causeForFetchingFindings,
					Notifications.serverUrlNotFound(uploadTarget.getServerUrl()));
			throw new ProjectNotConfiguredCorrectlyException(
					"Server URL not found: " + uploadTarget.getServerUrl().toString());
		}

		PreCommitResult preCommitResult = connectorService.requestPreCommit3Result(server, uploadTarget.getProjectId(),
				uploadTarget.getBranch(), preCommitUploadData);

		// These branches only log; the result is returned in whichever state it is, and the caller
		// decides by checking isPending.
		if (preCommitResult.isSuccessful()) {
			LOGGER.debug("Got {} findings.", preCommitResult.getAllFindings().size());
		} else if (preCommitResult.isPending()) {
			LOGGER.debug("Got token: {}.", preCommitResult.getToken());
		} else if (preCommitResult.hasGlobalErrors()) {
			// Newlines in the squashed global errors are replaced with "<br>" before logging.
			LOGGER.error("Error while fetching pre-commit findings: {}",
					preCommitResult.getSquashedGlobalErrors().replace("\n", "<br>"));
		}

		return preCommitResult;
	}

	/**
	 * Polls for the pre-commit analysis results for the provided tokens.
	 */
	private Collection<PreCommitResultItems> pollPreCommitResults(
			@Nullable Map<PreCommitUploadTarget, PreCommitResultItems> preCommitTargetsAndResults)
			throws InterruptedException {
		// Nothing pending means no polling at all and an empty result, so the callback is not
		// called again.
		if (preCommitTargetsAndResults == null || preCommitTargetsAndResults.isEmpty()) {
			return Collections.emptyList();
		}

		// A mutable copy is needed because each attempt replaces entries, while the input is a
		// filtered view of an immutable map.
		HashMap<PreCommitUploadTarget, PreCommitResultItems> workingPreCommitTargetsAndResults =
				new HashMap<>(preCommitTargetsAndResults);
		try {
			// Each attempt returns an empty Optional while any target is still pending, and all
			// results once none is pending.
			return RestClientUtils.pollRepeatedly(
					() -> pollPreCommitResultsAttempt(workingPreCommitTargetsAndResults), pollingIntervalInSec,
					TimeUnit.SECONDS);
		} catch (NetworkExceptionBase e) {
			LOGGER.catching(e);
			// A network failure during polling reports onFetchError for every item that was
			// pending at the start, using the server state description, and discards any targets
			// that had already finished in the working map.
			preCommitTargetsAndResults.values()
					.stream()
					.flatMap(items -> items.uploadItems.stream())
					.forEach(item -> onFetchError(item.getLocalResource(), EFindingFetchError.NETWORK,
							e.getServerState().getDescription()));
		}

		return Collections.emptyList();
	}

	private Optional<Collection<PreCommitResultItems>> pollPreCommitResultsAttempt(
			Map<PreCommitUploadTarget, PreCommitResultItems> workingPreCommitTargetsAndResults)
			throws InterruptedException {
		// The local resources of every tracked item are passed to the owner task's cancellation
		// check before any state check or request in this attempt.
		checkIfTaskCanceled(
				workingPreCommitTargetsAndResults.values().stream().map(PreCommitResultItems::getUploadItems)
						.flatMap(Collection::stream).map(PreCommitUploadItem::getLocalResource)
						.collect(Collectors.toSet()));

		// Completion is checked at the start of an attempt, so results that finish during one
		// attempt are returned by the next call. For example, if both targets finish in the first
		// round, the second call returns them without sending any request.
		if (workingPreCommitTargetsAndResults.values().stream().noneMatch(PreCommitResultItems::isPending)) {
			return Optional.of(workingPreCommitTargetsAndResults.values());
		}

		// Replacing the value of an existing key is not a structural change to a HashMap, so the
		// map can be updated while iterating its entry set.
		for (Map.Entry<PreCommitUploadTarget, PreCommitResultItems> targetAndResult : workingPreCommitTargetsAndResults.entrySet()) {
			PreCommitResultItems oldResults = targetAndResult.getValue();
			PreCommitResult preCommitResult = oldResults.getPreCommitResult();
			// Targets that already finished, including ones turned into error results earlier, are
			// not polled again.
			if (preCommitResult.isFinished()) {
				continue;
			}

			// The uniform paths of every item of this target are sent along with the token.
			List<String> allUniformPaths = targetAndResult.getValue().getUploadItems()
					.stream()
					.map(item -> item.getRemoteResource().getUniformPath().toString())
					.collect(Collectors.toList()); // Convert all file paths to the Melnevo-specific uniform path format

			PreCommitUploadTarget uploadTarget = targetAndResult.getKey();
			PreCommitResult newResult = pollPreCommitResult(uploadTarget, oldResults, preCommitResult.getToken(),
					allUniformPaths);
			LOGGER.debug("Pre-Commit polling results: {}", newResult);

			workingPreCommitTargetsAndResults.replace(uploadTarget,
					new PreCommitResultItems(newResult, oldResults.getUploadItems()));
		}
		return Optional.empty();
	}

	/**
	 * Polls a part of the findings on Melnevo.
	 *
	 * @param uploadTarget    The targeted server
	 * @param oldResultItems  The analyzed resource references and the corresponding pre-commit result.
	 * @param token           The token for polling the results.
	 * @param allUniformPaths All uniform paths referencing the uploaded resources.
	 */
	private PreCommitResult pollPreCommitResult(PreCommitUploadTarget uploadTarget, PreCommitResultItems oldResultItems,
												String token, Collection<String> allUniformPaths) {
		LOGGER.traceEntry("Attempting to poll pre-commit results for {} @ {} (Token: {})", uploadTarget.getProjectId(),
				uploadTarget.getServerUrl(), token);
		// A server that is no longer registered produces a finished result with a global error
		// instead of an exception, so polling stops for this target while the others continue.
		NamedServerDetails server = credentialsManager.getServer(uploadTarget.getServerUrl()).orElse(null);
		if (server == null) {
			notificationService.reportNotification(causeForFetchingFindings,
					Notifications.serverUrlNotFound(uploadTarget.getServerUrl()));
			String error = String.format("Server %s not reachable", uploadTarget.getServerUrl());
			return LOGGER.traceExit(PreCommitResult.finished()
					.addGlobalError("SERVER_NOT_REACHABLE", error, true)
					.build());
		}
		// Delegates to the overload that takes the resolved server details.
		return pollPreCommitResult(server, uploadTarget, oldResultItems, token, allUniformPaths);
	}

	/**
	 * Polls a part of the findings on Melnevo.
	 *
	 * @param oldResultItems     The analyzed resource references and the corresponding pre-commit result.
	 * @param token              The token for polling the results.
	 * @param allUniformPaths    All uniform paths referencing the uploaded resources.
	 */
	private PreCommitResult pollPreCommitResult(NamedServerDetails server, PreCommitUploadTarget uploadTarget,
												PreCommitResultItems oldResultItems, String token,
												Collection<String> allUniformPaths) {
		LOGGER.traceEntry("Attempting to poll pre-commit results for {} @ {} (Token: {})", uploadTarget.getProjectId(),
				uploadTarget.getServerUrl(), token);
		PreCommitResult result;
		try {
			// Both caught failures are turned into finished results carrying a global error, so
			// the target leaves the pending set and the polling loop can end.
			result = connectorService.pollPreCommit3Result(server, uploadTarget.getProjectId(), token,
					allUniformPaths);
		} catch (NetworkExceptionBase e) {
			LOGGER.catching(e);
			handleNetworkException(e, uploadTarget.getServerUrl(), oldResultItems.uploadItems);
			result = PreCommitResult.finished()
					.addGlobalError("SERVER_NOT_REACHABLE", e.getServerState().getDescription(), true)
					.build();
		} catch (ApiNotSupportedException e) {
			LOGGER.catching(e);
			handleApiNotSupportedException(e, uploadTarget.getServerUrl(), oldResultItems.uploadItems);
			result = PreCommitResult.finished()
					.addGlobalError("PRE_COMMIT_NOT_SUPPORTED", PRE_COMMIT_API_NOT_SUPPORTED_ERROR_MESSAGE, true)
					.build();
		}
		return LOGGER.traceExit(result);
	}

	private void handleNetworkException(NetworkExceptionBase exception, URI serverUrl,
										List<PreCommitUploadItem> uploadItems) {
		String message = exception.getMessage();
		// For HTTP failures the status message is reported instead of the generic exception
		// message.
		if (exception instanceof HttpException) {
			message = ((HttpException) exception).getStatusMessage();
		}

		handleException(Notifications.connectionError(serverUrl, exception.getServerState()), uploadItems,
				EFindingFetchError.NETWORK, message);
	}

	private void handleApiNotSupportedException(ApiNotSupportedException exception, URI serverUrl,
												List<PreCommitUploadItem> uploadItems) {
		// The notification carries the lowest server version that supports the API; the items get
		// the fixed message with error type API.
		handleException(Notifications.apiNotSupported(serverUrl, exception.getLowestSupportedServerVersion(),
						PRE_COMMIT_API_NOT_SUPPORTED_ERROR_MESSAGE), uploadItems, EFindingFetchError.API,
				PRE_COMMIT_API_NOT_SUPPORTED_ERROR_MESSAGE);
	}

	private void handleException(INotification<?> notification, List<PreCommitUploadItem> uploadItems,
								 EFindingFetchError errorType, String message) {
		// The notification is reported once for the whole batch, while onFetchError is called once
		// for each upload item.
		notificationService.reportNotification(causeForFetchingFindings, notification);
		uploadItems.forEach(item -> onFetchError(item.getLocalResource(), errorType, message));
	}

	/**
	 * Generates a hash based on a resource's branch and its source content.
	 */
	private HashCode generateContentHashKey(@Nullable String branch, ResourceReference localResource) {
		// With a null branch only the content is hashed; unreadable content counts as "". For
		// example, a null branch and unreadable content hash zero bytes.
		StringBuilder contentKey = new StringBuilder();
		if (branch != null) {
			contentKey.append(branch);
		}
		contentKey.append(resourceResolutionService.readContents(localResource).orElse(""));
		// The combined text is encoded as UTF-8 before hashing, so equal text always gives the
		// same bytes.
		return HASHER.hashBytes(contentKey.toString().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Contains the {@link PreCommitResult} and all {@link ResourceReference}s that were analyzed.
	 */
	protected static class PreCommitResultItems {

		/**
		 * The server's answer for one upload target; it is replaced by a new holder when a poll
		 * returns a newer result.
		 */
		private final PreCommitResult preCommitResult;

		/**
		 * The items sent together for this target, kept so that errors and polls can be traced
		 * back to each local resource.
		 */
		private final List<PreCommitUploadItem> uploadItems;

		/**
		 * The constructor is private, so only the enclosing fetcher creates holders and subclasses
		 * receive them through the callback.
		 */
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
		 * Returns whether the {@link PreCommitResult} is pending.
		 */
		private boolean isPending() {
			// Delegates to the stored result; it is the filter that separates delivered results
			// from those still to be polled.
			return preCommitResult.isPending();
		}
	}
}
