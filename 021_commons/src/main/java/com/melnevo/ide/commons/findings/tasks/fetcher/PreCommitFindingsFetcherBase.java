/*
 * Turns local file references into pre-commit upload items and sends one request per server,
 * project and branch target. It then polls the targets still pending at a fixed interval until
 * each is finished, and hands every result to a caller-supplied callback. Each upload item is the
 * file mapped to a remote resource, plus a hash key over the base branch and the file content.
 * Failures are reported twice: once through the notification service, and once per affected local
 * file through the overridable onFetchError hook. Subclasses build the request payload for one
 * target; the services they need are looked up once in the constructor and shared by every method.
 */
package com.melnevo.ide.commons.findings.tasks.fetcher;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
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
import com.melnevo.ide.commons.mappings.MappingUtils;
import com.melnevo.ide.commons.mappings.ResourceMappingResult;
import com.melnevo.ide.commons.mappings.services.IResourceMappingService;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.model.VcsResourceReference;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.IResourceResolutionService;
import com.melnevo.ide.commons.plugin.services.TaskBase;
import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.ide.commons.servers.services.IServerCredentialsManager;
import com.melnevo.ide.commons.vcs.services.ICheckoutFactory;

import java.net.URI;
import java.util.Collection;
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
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Base class for fetching findings from the Pre-Commit Melnevo API. */
abstract class PreCommitFindingsFetcherBase extends FindingsFetcherBase {

	protected static final Logger LOGGER = LogManager.getLogger(PreCommitFindingsFetcherBase.class);

	/** We use the goodFastHash(128) function for a good speed vs collision ratio. */
	private static final HashFunction HASHER = Hashing.goodFastHash(128);

	/**
	 * Used as the per-file error text, as the notification text and as the global error message of
	 * a synthetic finished result built while polling.
	 */
	private static final String PRE_COMMIT_API_NOT_SUPPORTED_ERROR_MESSAGE =
			"Pre-commit findings could not be retrieved because the server does not support this feature";

	/** How often (in seconds) to poll a pending pre-commit task for changes. */
	private final int pollingIntervalInSec;

	protected final INotificationService notificationService;

	protected final ICheckoutFactory checkoutFactory;

	protected final IServerCredentialsManager credentialsManager;

	protected final IMelnevoConnectorService connectorService;

	protected final IResourceMappingService resourceMappingService;

	protected final IResourceResolutionService resourceResolutionService;

	PreCommitFindingsFetcherBase(IServiceRegistry serviceRegistry, Collection<ResourceReference> fetchResources,
								 INotificationService.ECause causeForFetchingFindings, int pollingIntervalInSec, TaskBase ownerTask) {
		super(fetchResources, causeForFetchingFindings, ownerTask);
		// Every reference must be a file, and a single folder makes construction fail with
		// IllegalArgumentException. An empty collection passes the check. The check runs after the
		// super call but before any service is looked up.
		Preconditions.checkArgument(fetchResources.stream().allMatch(ResourceReference::isFile),
				"The PreCommitFindingsFetcher does not support folders as ResourceReference.");

		this.pollingIntervalInSec = pollingIntervalInSec;
		notificationService = serviceRegistry.getService(INotificationService.class);
		checkoutFactory = serviceRegistry.getService(ICheckoutFactory.class);
		credentialsManager = serviceRegistry.getService(IServerCredentialsManager.class);
		connectorService = serviceRegistry.getService(IMelnevoConnectorService.class);
		resourceMappingService = serviceRegistry.getService(IResourceMappingService.class);
		resourceResolutionService = serviceRegistry.getService(IResourceResolutionService.class);
	}

	/**
	 * A null list means no findings were obtained. An empty list counts as having findings, namely
	 * a result with zero findings.
	 */
	protected static boolean hasFindings(List<Finding> findings) {
		return findings != null;
	}

	protected static boolean hasNoFindings(List<Finding> findings) {
		return !hasFindings(findings);
	}

	/**
	 * Fetches the pre-commit results for the given upload items. Doing so may involve polling for the results,
	 * which are passed to the callback when they are available.
	 *
	 * @param resultCallback      Callback to invoke when a result of a (partial) upload is available (while polling for
	 *                            results there may be more than one).
	 * @param uploadItems         Files to upload to Melnevo for pre-commit analysis.
	 */
	protected final void fetchPreCommitResults(Collection<PreCommitUploadItem> uploadItems,
											   Consumer<PreCommitResultItems> resultCallback) {
		LOGGER.traceEntry(null, uploadItems);

		// Targets whose initial request failed are missing from this map, because
		// requestPreCommitResult already reported them and never put them in.
		Map<PreCommitUploadTarget, PreCommitResultItems> preCommitTargetsAndResults =
				requestPreCommitResults(uploadItems);
		LOGGER.debug("Pre-Commit results: {}", preCommitTargetsAndResults);

		// Display results that are available already
		preCommitTargetsAndResults.values().stream()
				.filter(result -> !result.isPending())
				.forEach(resultCallback);

		// Poll for results that are pending
		Map<PreCommitUploadTarget, PreCommitResultItems> pendingPreCommitTargetsAndResults =
				CollectionUtils.filterMapByValue(preCommitTargetsAndResults, PreCommitResultItems::isPending);
		try {
			// Blocks the calling thread until every pending target has finished; an empty map
			// returns at once without polling.
			Collection<PreCommitResultItems> preCommitResults = pollPreCommitResults(pendingPreCommitTargetsAndResults);
			preCommitResults.forEach(resultCallback);
		} catch (ServiceCallException e) {
			LOGGER.catching(e);
			// One connection notification is shown per distinct server URL. For example, three
			// pending targets on two servers produce two notifications. Results delivered before
			// polling are unaffected.
			pendingPreCommitTargetsAndResults.keySet().stream()
					.map(PreCommitUploadTarget::getServerUrl)
					.distinct()
					.forEach(serverUrl -> notificationService.showConnectionError(causeForFetchingFindings, serverUrl,
							MelnevoConnectorUtils.deduceServerStateFromException(e)));
			// Every local file of every target that was pending when polling began gets a NETWORK
			// error, even if its target had finished in a later attempt.
			pendingPreCommitTargetsAndResults.values().stream()
					.flatMap(items -> items.getUploadItems().stream())
					.map(PreCommitUploadItem::getLocalResource)
					.forEach(resourceReference ->
							onFetchError(resourceReference, EFindingFetchError.NETWORK, e.getStatusMessage()));
		} catch (InterruptedException e) {
			// On interruption, the pending items receive neither a result through the callback nor
			// an onFetchError call.
			LOGGER.catching(e);
		} finally {
			LOGGER.traceExit();
		}
	}

	private Map<PreCommitUploadTarget, PreCommitResultItems> requestPreCommitResults(
			Collection<PreCommitUploadItem> uploadItems) {
		ImmutableMap.Builder<PreCommitUploadTarget, PreCommitResultItems> preCommitTargetsAndResults =
				ImmutableMap.builder();
		// Items are grouped first so that each target gets exactly one request, whose payload
		// holds all of its items.
		Map<PreCommitUploadTarget, List<PreCommitUploadItem>> uploadTargetsAndItems =
				bundleUploadItems(uploadItems);
		uploadTargetsAndItems.forEach((uploadTarget, uploadItem) ->
				requestPreCommitResult(preCommitTargetsAndResults, uploadTarget, uploadItem));
		return preCommitTargetsAndResults.build();
	}

	/** Groups items by their target (which may include multiple items per upload). */
	private static Map<PreCommitUploadTarget, List<PreCommitUploadItem>> bundleUploadItems(
			Collection<PreCommitUploadItem> uploadItems) {
		// Grouping relies on the equality of PreCommitUploadTarget. For example, two files of
		// project A on branch main and one file of A with no branch give two targets, one with two
		// items and one with one.
		return uploadItems.stream()
				.collect(Collectors.groupingBy(PreCommitFindingsFetcherBase::determineUploadTarget));
	}

	private static PreCommitUploadTarget determineUploadTarget(PreCommitUploadItem uploadItem) {
		RemoteResourceReference remoteResourceReference = uploadItem.getRemoteResource();
		// A remote resource without a branch yields a target whose branch is null, so it groups
		// apart from any named branch.
		return new PreCommitUploadTarget(remoteResourceReference.getServerUrl(),
				remoteResourceReference.getMelnevoProject(), remoteResourceReference.getBranch().orElse(null));
	}

	private void requestPreCommitResult(
			ImmutableMap.Builder<PreCommitUploadTarget, PreCommitResultItems> preCommitTargetsAndResults,
			PreCommitUploadTarget uploadTarget, List<PreCommitUploadItem> uploadItems) {
		LOGGER.traceEntry("Requesting pre-commit results for {} @ {} ", uploadTarget.getProjectId(),
				uploadTarget.getServerUrl());
		try {
			// Payload building and sending sit inside the try so that any of the three checked
			// failures skips only this target. The other targets still go through.
			PreCommitUploadData preCommitUploadData = buildPreCommitUploadData(uploadItems);
			@NonNull
			PreCommitResult result = sendPreCommitRequest(uploadTarget, preCommitUploadData);
			// Only a successful send adds an entry. The stored result may be successful, pending
			// with a token, or finished with global errors.
			preCommitTargetsAndResults.put(uploadTarget, new PreCommitResultItems(result, uploadItems));
		} catch (ServiceCallException e) {
			LOGGER.catching(e);
			uploadItems.forEach(item ->
					onFetchError(item.getLocalResource(), EFindingFetchError.NETWORK, e.getStatusMessage()));
			notificationService.showConnectionError(causeForFetchingFindings, uploadTarget.getServerUrl(),
					MelnevoConnectorUtils.deduceServerStateFromException(e));
		} catch (ProjectNotFoundException e) {
			LOGGER.catching(e);
			uploadItems.forEach(item -> onFetchError(item.getLocalResource(), EFindingFetchError.NETWORK, e.getMessage()));
			notificationService.showMelnevoProjectNotFoundError(
					causeForFetchingFindings, uploadTarget.getServerUrl(), uploadTarget.getProjectId());
		} catch (ApiNotSupportedException e) {
			LOGGER.catching(e);
			uploadItems.forEach(item ->
					onFetchError(item.getLocalResource(), EFindingFetchError.NETWORK, PRE_COMMIT_API_NOT_SUPPORTED_ERROR_MESSAGE));
			notificationService.showApiNotSupportedError(
					causeForFetchingFindings, uploadTarget.getServerUrl(), e.getLowestSupportedServerVersion(),
					PRE_COMMIT_API_NOT_SUPPORTED_ERROR_MESSAGE);
		}
		LOGGER.traceExit();
	}

	/**
	 * Builds the request body for the items of a single target; it is called once per target,
	 * inside the error handling of requestPreCommitResult.
	 */
	protected abstract PreCommitUploadData buildPreCommitUploadData(List<PreCommitUploadItem> uploadItems);

	/**
	 * Called once per local file whenever a request or the polling fails for it. Failed mappings
	 * in buildUploadItems never reach this hook.
	 */
	protected void onFetchError(ResourceReference localResourceReference, EFindingFetchError error, String message) {
		// no-op by default
	}

	/**
	 * Builds a list of upload items that can be uploaded to the Melnevo pre-commit API.
	 */
	protected final Set<PreCommitUploadItem> buildUploadItems(Collection<ResourceReference> fetchFileResources) {
		LOGGER.traceEntry(null, fetchFileResources);

		ImmutableSet.Builder<PreCommitUploadItem> uploadItems = ImmutableSet.builder();

		for (ResourceReference localResource : fetchFileResources) {
			// A file that cannot be mapped gets a mapping-failure notification and is left out of
			// the result, so it is never uploaded and no fetch error is raised for it.
			ResourceMappingResult mappingResult = resourceMappingService.map(localResource);
			if (!mappingResult.isSuccessful()) {
				notificationService.showFailedMappingMessage(causeForFetchingFindings, localResource,
						mappingResult.getMappingFailure());
				continue;
			}

			// May be null when no branch can be determined. It then feeds both the remote
			// reference and the hash key as absent.
			String baseBranch = MappingUtils.getBranch(checkoutFactory, localResource, mappingResult).orElse(null);

			RemoteResourceReference remoteResource =
					mappingResult.getMappedResource(new VcsResourceReference(localResource, baseBranch));
			HashCode hashCode = generateContentHashKey(baseBranch, localResource);
			// The set builder drops items that are equal to one already added.
			uploadItems.add(new PreCommitUploadItem(localResource, remoteResource, hashCode.toString()));
		}

		return LOGGER.traceExit(uploadItems.build());
	}

	private @NonNull PreCommitResult sendPreCommitRequest(PreCommitUploadTarget uploadTarget,
														  PreCommitUploadData preCommitUploadData)
			throws ServiceCallException, ApiNotSupportedException, ProjectNotFoundException {
		// Lookup goes by server URL among the stored credentials on every request.
		NamedServerDetails server = credentialsManager.getServer(uploadTarget.getServerUrl()).orElse(null);
		if (server == null) {
			notificationService.showServerUrlNotFoundError(uploadTarget.getServerUrl());
			// requestPreCommitResult catches this exception. For an unknown URL the user therefore
			// sees both the URL-not-found notification and a connection error.
			throw new ServiceCallException("Server URL not found: " + uploadTarget.getServerUrl().toString());
		}

		PreCommitResult preCommitResult = connectorService
				.requestPreCommit3Result(server, PublicProjectId.of(uploadTarget.getProjectId()), uploadTarget.getBranch(),
						preCommitUploadData);
		// Logging only. The result is returned whatever its state, and the caller decides what to
		// do with pending or failed results.
		if (preCommitResult.isSuccessful()) {
			LOGGER.debug("Got {} findings.", preCommitResult.getAllFindings().size());
		} else if (preCommitResult.isPending()) {
			LOGGER.debug("Got token: {}.", preCommitResult.getToken());
		} else if (preCommitResult.hasGlobalErrors()) {
			// Newlines in the squashed errors are written as <br> in the log line.
			LOGGER.error("Error while fetching pre-commit findings: {}",
					preCommitResult.getSquashedGlobalErrors().replace("\n", "<br>"));
		}

		return preCommitResult;
	}

	/**
	 * Actively polls the <code>pre-commit-results</code> API until all given results are finished (either containing
	 * findings or an error message) or all (recurring) attempts to get a response have failed.
	 */
	private Collection<PreCommitResultItems> pollPreCommitResults(
			@Nullable Map<PreCommitUploadTarget, PreCommitResultItems> preCommitTargetsAndResults)
			throws ServiceCallException, InterruptedException {
		// Null or empty input returns an empty list without starting a polling loop.
		if (preCommitTargetsAndResults == null || preCommitTargetsAndResults.isEmpty()) {
			return CollectionUtils.emptyList();
		}

		// Copied into a HashMap so that each attempt can replace entries without touching the
		// caller's map.
		Map<PreCommitUploadTarget, PreCommitResultItems> workingPreCommitTargetsAndResults = new HashMap<>(
				preCommitTargetsAndResults);
		// Each attempt reports completion by returning a present Optional; the loop waits
		// pollingIntervalInSec seconds between attempts.
		return ServiceCallUtils
				.pollRepeatedly(() -> pollPreCommitResultsAttempt(workingPreCommitTargetsAndResults), pollingIntervalInSec,
						TimeUnit.SECONDS);
	}

	/**
	 * Tries once to fetch updated results for all pending pre-commit tasks.<br>
	 * It re-uses the given map for keeping track of the status of all tasks, so it can be used for repeated execution
	 * to get updates.
	 *
	 * @return all results, if all pre-commit tasks are done, an empty optional otherwise.
	 * @throws ServiceCallException if the job has failed.
	 */
	private Optional<Collection<PreCommitResultItems>> pollPreCommitResultsAttempt(
			Map<PreCommitUploadTarget, PreCommitResultItems> workingPreCommitTargetsAndResults)
			throws InterruptedException, ServiceCallException {
		// Runs first on every attempt, over the local files of all tracked targets, including
		// those that have already finished.
		checkIfTaskCanceled(workingPreCommitTargetsAndResults.values().stream()
				.map(PreCommitResultItems::getUploadItems).flatMap(Collection::stream)
				.map(PreCommitUploadItem::getLocalResource).collect(Collectors.toSet()));

		// The check comes before polling, so it sees the state left by the previous attempt. For
		// example, if attempt one receives the last pending update, it still returns empty, and
		// attempt two returns all results without calling the server.
		if (workingPreCommitTargetsAndResults.values().stream().noneMatch(PreCommitResultItems::isPending)) {
			// All tasks are done -> return all results
			return Optional.of(workingPreCommitTargetsAndResults.values());
		}

		for (Map.Entry<PreCommitUploadTarget, PreCommitResultItems> targetAndResult : workingPreCommitTargetsAndResults
				.entrySet()) {
			PreCommitResult preCommitResult = targetAndResult.getValue().getPreCommitResult();
			// Finished targets are not polled again. Their stored result, success or error, is
			// kept as it is.
			if (preCommitResult.isFinished()) {
				continue;
			}
			// Every uniform path of the target's items goes with the token. This way the poll
			// answers for all uploaded files, not just some.
			List<String> allUniformPaths = targetAndResult.getValue().getUploadItems().stream()
					.map(item -> item.getRemoteResource().getUniformPath().toString()).collect(Collectors.toList());
			PreCommitUploadTarget uploadTarget = targetAndResult.getKey();
			PreCommitResult newResult = pollPreCommitResult(uploadTarget, preCommitResult.getToken(), allUniformPaths);
			LOGGER.debug("Pre-Commit polling results: {}", newResult);
			// Replacing the value of an existing key is not a structural change to a HashMap, so
			// the entry iteration continues safely.
			workingPreCommitTargetsAndResults.replace(uploadTarget,
					new PreCommitResultItems(newResult, targetAndResult.getValue().getUploadItems()));
		}

		return Optional.empty();
	}

	/**
	 * Tries to fetch the pre-commit result for the given server and project.
	 *
	 * @param allUniformPaths ensures results are returned for all of the uniform paths in the different analysis' of
	 *                        all projects
	 */
	private PreCommitResult pollPreCommitResult(PreCommitUploadTarget uploadTarget, String token,
												Collection<String> allUniformPaths)
			throws ServiceCallException {
		// A missing server or an unsupported API becomes a finished result with a global error,
		// which ends polling for this target only. A ServiceCallException propagates instead and
		// aborts polling for all targets.
		LOGGER.traceEntry("Attempting to poll pre-commit results for {} @ {} (Token: {})", uploadTarget.getProjectId(),
				uploadTarget.getServerUrl(), token);

		NamedServerDetails server = credentialsManager.getServer(uploadTarget.getServerUrl()).orElse(null);
		if (server == null) {
			notificationService.showServerUrlNotFoundError(uploadTarget.getServerUrl());
			String error = String.format("Server %s not reachable", uploadTarget.getServerUrl());
			// The error is built with its final flag set. It counts as finished, so later attempts
			// skip this target.
			return LOGGER.traceExit(
					PreCommitResult.finished()
							.addGlobalError("SERVER_NOT_REACHABLE", error, true).build());
		}

		try {
			PreCommitResult result = connectorService.pollPreCommit3Result(server,
					PublicProjectId.of(uploadTarget.getProjectId()), token, allUniformPaths);
			return LOGGER.traceExit(result);
		} catch (ApiNotSupportedException e) {
			LOGGER.catching(e);
			notificationService.showApiNotSupportedError(
					causeForFetchingFindings, uploadTarget.getServerUrl(), e.getLowestSupportedServerVersion(),
					PRE_COMMIT_API_NOT_SUPPORTED_ERROR_MESSAGE);
			return LOGGER.traceExit(
					PreCommitResult.finished()
							.addGlobalError("PRE_COMMIT_NOT_SUPPORTED", PRE_COMMIT_API_NOT_SUPPORTED_ERROR_MESSAGE,
									true).build());
		}
	}

	/**
	 * Generates a content key for the given local resource.
	 * <p>
	 * The key is built over the base branch (if it is set for the ongoing analysis) and the content of the file. This
	 * ensures keys are different if the content is the same but another base branch is selected.
	 */
	private HashCode generateContentHashKey(@Nullable String branch, ResourceReference localResource) {
		// For example, branch main with content x is hashed over the string mainx, while a null
		// branch hashes only x. A file whose contents cannot be read counts as empty, so the key
		// then depends on the branch alone.
		StringBuilder contentKey = new StringBuilder();
		if (branch != null) {
			contentKey.append(branch);
		}
		contentKey.append(resourceResolutionService.readContents(localResource).orElse(""));
		// The string is converted to bytes before hashing. HASHER comes from goodFastHash, so
		// these keys are only meaningful within one process run.
		return HASHER.hashBytes(StringUtils.stringToBytes(contentKey.toString()));
	}

	/**
	 * Bundles the result of a pre-commit analysis together with the upload items of the analysis so that these can
	 * easily be accessed together.
	 */
	protected static class PreCommitResultItems {
		/**
		 * Never changed after construction. Polling replaces the whole PreCommitResultItems with a
		 * new one rather than updating this field.
		 */
		private final PreCommitResult preCommitResult;
		private final List<PreCommitUploadItem> uploadItems;

		private PreCommitResultItems(PreCommitResult preCommitResult, List<PreCommitUploadItem> uploadItems) {
			this.preCommitResult = preCommitResult;
			this.uploadItems = uploadItems;
		}

		PreCommitResult getPreCommitResult() {
			return this.preCommitResult;
		}

		List<PreCommitUploadItem> getUploadItems() {
			return this.uploadItems;
		}

		/**
		 * Private, but still reachable from the enclosing class, which uses it for filtering and
		 * for the completion check.
		 */
		private boolean isPending() {
			return this.preCommitResult.isPending();
		}
	}

}
