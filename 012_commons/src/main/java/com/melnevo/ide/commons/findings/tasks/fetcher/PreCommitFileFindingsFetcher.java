/*
 * Fetches pre-commit analysis findings for individual local files, and can answer from a findings
 * cache keyed by base branch, local resource and content hash. doFetchFindings marks every
 * requested file as pending and builds upload items. When cache reading is on, it reports cache
 * hits as successful right away and passes only the remaining items to the base class's
 * fetchPreCommitResults. The result callback either marks every analyzed path as failed on global
 * errors, or turns a finished result into per-path success or failure states and cache writes.
 * Each analyzed remote path must match exactly one upload item, and its findings are rebuilt
 * against a reference on a pre-commit branch.
 */
package com.melnevo.ide.commons.findings.tasks.fetcher;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.MoreCollectors;
import com.melnevo.ide.commons.findings.EFindingFetchError;
import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.findings.FindingUtils;
import com.melnevo.ide.commons.findings.PreCommitResult;
import com.melnevo.ide.commons.findings.PreCommitUploadItem;
import com.melnevo.ide.commons.findings.services.IFetchFindingsTaskCache;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.notification.ENotificationCause;
import com.melnevo.ide.commons.notification.Notifications;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.TaskBase;
import com.melnevo.ide.commons.precommit.PreCommitUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PreCommitUploadData;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

public class PreCommitFileFindingsFetcher extends PreCommitFindingsFetcherBase {

	private static final Logger LOGGER = LogManager.getLogger(PreCommitFileFindingsFetcher.class);

	/**
	 * Decides whether cached findings are read before uploading and whether resolved findings are
	 * written back after a finished result.
	 */
	private final ECacheBehaviour cacheBehaviour;

	private final IFetchFindingsTaskCache findingsCache;

	public PreCommitFileFindingsFetcher(IServiceRegistry serviceRegistry, Collection<ResourceReference> fetchResources,
										ENotificationCause causeForFetchingFindings, int pollingIntervalInSec,
										TaskBase ownerTask, ECacheBehaviour cacheBehaviour) {
		super(serviceRegistry, fetchResources, causeForFetchingFindings, pollingIntervalInSec, ownerTask);
		// Only file references are accepted; a folder in fetchResources makes the constructor
		// throw IllegalArgumentException.
		Preconditions.checkArgument(fetchResources.stream().allMatch(ResourceReference::isFile),
				"The PreCommitFileFindingsFetcher does not support folders as ResourceReference.");
		this.cacheBehaviour = cacheBehaviour;
		this.findingsCache = serviceRegistry.getService(IFetchFindingsTaskCache.class);
	}

	@Override
	public void doFetchFindings(Set<ResourceReference> fetchFileResources) {
		LOGGER.traceEntry("Fetching pre-commit results for selected resources {}.", fetchFileResources);
		// Every requested file is marked pending before the cache lookup, so cache hits also go
		// from pending to successful.
		fetchFileResources.forEach(fetchFindingStateService::setFindingsFetchPending);
		Set<PreCommitUploadItem> uploadItems = buildUploadItems(fetchFileResources);
		// With cache reading off, every upload item is sent for analysis.
		if (!cacheBehaviour.shouldRead()) {
			LOGGER.debug("Fetch without cache.");
			fetchPreCommitResults(uploadItems);
		} else {
			Map<PreCommitUploadItem, List<Finding>> uploadItemsAndCachedFindings = getCachedFindings(uploadItems);
			// Items without a cache entry map to null (see getCachedFindings); the base class's
			// hasFindings and hasNoFindings checks split the items into those reported from the
			// cache and those still to upload.
			Map<PreCommitUploadItem, List<Finding>> uploadItemsWithCachedFindings = Maps
					.filterValues(uploadItemsAndCachedFindings, PreCommitFindingsFetcherBase::hasFindings);
			LOGGER.debug("Found resources with cached findings: {}", uploadItemsWithCachedFindings);
			uploadItemsWithCachedFindings
					.forEach((uploadItem, findings) -> fetchFindingStateService
							.setFindingsFetchSuccessful(uploadItem.getLocalResource(), findings));

			Set<PreCommitUploadItem> uploadItemsWithoutCachedFindings = Maps
					.filterValues(uploadItemsAndCachedFindings, PreCommitFindingsFetcherBase::hasNoFindings).keySet();
			LOGGER.debug("Found resources without cached findings: {}", uploadItemsWithoutCachedFindings);
			// The upload is skipped when every item was answered from the cache.
			if (!uploadItemsWithoutCachedFindings.isEmpty()) {
				fetchPreCommitResults(uploadItemsWithoutCachedFindings);
			}
		}
		LOGGER.traceExit();
	}

	private Map<PreCommitUploadItem, List<Finding>> getCachedFindings(Set<PreCommitUploadItem> uploadItems) {
		Map<PreCommitUploadItem, List<Finding>> cachedEntries = new HashMap<>();
		uploadItems.forEach(item -> {
			// A cache miss is stored as a null value, so every upload item still gets a key;
			// HashMap permits null values.
			cachedEntries.put(item, getCachedFindings(item).orElse(null));
		});
		return cachedEntries;
	}

	private void fetchPreCommitResults(Collection<PreCommitUploadItem> uploadItems) {
		// The callback runs on each result the base class delivers. Errors are reported as a
		// notification whether or not the result also has global errors or is finished.
		super.fetchPreCommitResults(uploadItems, preCommitResultItems -> {
			PreCommitResult preCommitResult = preCommitResultItems.getPreCommitResult();
			if (preCommitResult.hasErrors()) {
				notificationService.reportNotifications(causeForFetchingFindings,
						Notifications.preCommitError(preCommitResult));
			}
			// Global errors take precedence over a finished result. A result that has neither is
			// not handled by this callback.
			if (preCommitResult.hasGlobalErrors()) {
				handleGlobalErrorResults(preCommitResult, preCommitResultItems.getUploadItems());
			} else if (preCommitResult.isFinished()) {
				handleResults(preCommitResult, preCommitResultItems.getUploadItems());
			}
		});
	}
	
	private void handleGlobalErrorResults(PreCommitResult preCommitResult,
			Collection<PreCommitUploadItem> uploadItems) {
		// Every analyzed path is marked as failed with the squashed global error message, but it
		// still carries the findings resolved for it.
		for (String remotePath : preCommitResult.getAllAnalyzedPaths()) {
			PreCommitUploadItem correspondingUpload = getCorrespondingUploadItem(uploadItems, remotePath);
			List<Finding> resolvedFindings = resolveFindings(preCommitResult, correspondingUpload, remotePath);
			fetchFindingStateService.setFindingsFetchFailure(correspondingUpload.getLocalResource(),
					EFindingFetchError.API, preCommitResult.getSquashedGlobalErrors(), resolvedFindings);
		}
	}

	/** Returns the cached findings for the given upload item, if there are any. */
	private Optional<? extends List<Finding>> getCachedFindings(PreCommitUploadItem uploadItem) {
		// A missing branch becomes a null cache key, the same key updateCache writes, so reads and
		// writes for unbranched resources match.
		String baseBranch = uploadItem.getRemoteResource().getBranch().orElse(null);
		return findingsCache.getFindings(baseBranch, uploadItem.getLocalResource(), uploadItem.getContentHash());
	}

	/**
	 * Reports the results of a completed execution to the cache and the findings
	 * state.
	 */
	private void handleResults(PreCommitResult preCommitResult, Collection<PreCommitUploadItem> uploadItems) {
		// Only paths with findings are written to the cache and marked successful. Paths with
		// errors are marked as failed below and never cached.
		for (String remotePath : preCommitResult.getAnalyzedPathsWithFindings()) {
			PreCommitUploadItem correspondingUpload = getCorrespondingUploadItem(uploadItems, remotePath);
			List<Finding> resolvedFindings = resolveFindings(preCommitResult, correspondingUpload,
					remotePath);
			if (cacheBehaviour.shouldWrite()) {
				updateCache(correspondingUpload, resolvedFindings);
			}
			fetchFindingStateService.setFindingsFetchSuccessful(correspondingUpload.getLocalResource(),
					resolvedFindings);
		}

		// Each path with errors gets its own squashed error message, together with any findings
		// resolved for it.
		for (String remotePath : preCommitResult.getAnalyzedPathsWithErrors()) {
			PreCommitUploadItem correspondingUpload = getCorrespondingUploadItem(uploadItems, remotePath);
			List<Finding> resolvedFindings = resolveFindings(preCommitResult, correspondingUpload,
					remotePath);
			fetchFindingStateService.setFindingsFetchFailure(correspondingUpload.getLocalResource(),
					EFindingFetchError.API, preCommitResult.getSquashedErrors(remotePath), resolvedFindings);
		}
	}


	/**
	 * Updates the cache for the findings contained in the respective resource in
	 * the task.
	 */
	private void updateCache(PreCommitUploadItem uploadItem,
			List<Finding> findings) {
		// Uses the same key as the cache read: branch (or null), local resource and content hash.
		// A later fetch of unchanged content can then hit this entry.
		String baseBranch = uploadItem.getRemoteResource().getBranch().orElse(null);
		findingsCache.updateFindings(baseBranch, uploadItem.getLocalResource(), uploadItem.getContentHash(), findings);
	}

	private static PreCommitUploadItem getCorrespondingUploadItem(Collection<PreCommitUploadItem> uploadItems,
                                                                  String remotePath) {
		// onlyElement throws if no upload item, or more than one, has this remote path. Each
		// analyzed path must therefore match exactly one uploaded file.
		return uploadItems.stream()
				.filter(item -> item.getRemoteResource().getUniformPath().toString().equals(remotePath))
				.collect(MoreCollectors.onlyElement());
	}

	private List<Finding> resolveFindings(PreCommitResult preCommitResult,
			PreCommitUploadItem uploadItem, String remotePath) {
		List<Finding> result = new ArrayList<>();
		Collection<TrackedFinding> findingDtos = preCommitResult.getFindings(remotePath);
		for (TrackedFinding findingDto : findingDtos) {
			UniformPath uniformPath = UniformPathCompatibilityUtil.convert(findingDto.getLocation().getUniformPath());
			// Every finding must lie in the upload item's file; a finding at another path throws
			// IllegalArgumentException.
			Preconditions.checkArgument(Objects.equals(uniformPath, uploadItem.getRemoteResource().getUniformPath()),
					"UniformPath of FindingDto and RemoteResource need to match.");
			String baseBranch = null;
			CommitDescriptor birthCommit = findingDto.getBirthCommit();
			// The base branch comes from the finding's birth commit. It stays null when there is
			// no birth commit or the commit is unbranched.
			if (birthCommit != null && !birthCommit.isUnbranched()) {
				baseBranch = birthCommit.getBranchName();
			}
			String expectedPrecommitBranchName = baseBranch;
			// A birth branch that is not already a pre-commit branch is mapped to the user's
			// pre-commit branch name. The user name comes from the stored server credentials; if
			// no server is stored for the URL, an IllegalStateException is thrown.
			if (!PreCommitUtils.isPreCommitBranch(baseBranch)) {
				String username = credentialsManager.getServer(uploadItem.getRemoteResource().getServerUrl())
						.orElseThrow(IllegalStateException::new).getUsername();
				expectedPrecommitBranchName = PreCommitUtils.getPreCommit3BranchName(username, baseBranch);
			}
			RemoteResourceReference resourceOnPreCommitBranch =
					uploadItem.getRemoteResource().withNewBranch(expectedPrecommitBranchName);
			// Findings for which extractFinding returns empty are dropped from the result.
			FindingUtils.extractFinding(findingDto, baseBranch, uploadItem.getLocalResource(),
					resourceOnPreCommitBranch).ifPresent(result::add);
		}
		return result;
	}

	@Override
	protected PreCommitUploadData buildPreCommitUploadData(List<PreCommitUploadItem> uploadItems) {
		Map<UniformPath, String> uniformPathToContentMap = new HashMap<>();
		for (PreCommitUploadItem uploadItem : uploadItems) {
			// Content that cannot be read is put into the map as null. Items that share a uniform
			// path overwrite each other, and the last one wins.
			String content = resourceResolutionService.readContents(uploadItem.getLocalResource()).orElse(null);
			uniformPathToContentMap.put(uploadItem.getRemoteResource().getUniformPath(), content);
		}
		return new PreCommitUploadData(uniformPathToContentMap, Collections.emptyList());
	}

	@Override
	protected void onFetchError(ResourceReference localResourceReference, EFindingFetchError error,
			String message) {
		// Marks the file as failed with no findings attached.
		fetchFindingStateService.setFindingsFetchFailure(localResourceReference, error, message);
	}

	@Override
	protected void onTaskCanceled(ResourceReference resourceReference) {
		// Cancellation is reported as a CANCELED fetch failure, so the file does not stay pending.
		fetchFindingStateService.setFindingsFetchFailure(resourceReference, EFindingFetchError.CANCELED, "Fetching findings canceled.");
	}
}
