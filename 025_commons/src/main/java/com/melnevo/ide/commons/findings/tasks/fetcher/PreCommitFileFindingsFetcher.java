/*
 * Runs pre-commit analysis for local files and records a per-file fetch result. Each file is
 * marked pending and turned into an upload item. When the cache may be read, items whose branch,
 * resource and content hash already have cached findings are served from the cache, and only the
 * rest are uploaded. Server results come back through the callback given to the base class's
 * fetchPreCommitResults. Global errors fail every item of that result. A finished result is mapped
 * back from analyzed remote paths to upload items, its tracked findings are converted, the cache
 * is written when allowed, and success is recorded. Paths with errors are recorded as failures.
 * buildPreCommitUploadData supplies the file contents keyed by uniform path.
 */
package com.melnevo.ide.commons.findings.tasks.fetcher;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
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
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PreCommitUploadData;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Pre-commit findings analysis of local changed resources.
 */
public class PreCommitFileFindingsFetcher extends PreCommitFindingsFetcherBase {

	private static final Logger LOGGER = LogManager.getLogger(PreCommitFileFindingsFetcher.class);
	private final IFetchFindingsTaskCache findingsCache;
	private final ECacheBehaviour cacheBehaviour;

	public PreCommitFileFindingsFetcher(IServiceRegistry serviceRegistry, Collection<ResourceReference> fetchResources,
										ENotificationCause causeForFetchingFindings, int pollingIntervalInSec,
										TaskBase ownerTask, ECacheBehaviour cacheBehaviour) {
		super(serviceRegistry, fetchResources, causeForFetchingFindings, pollingIntervalInSec, ownerTask);
		// Folders are rejected at construction, because uploads and cache entries are built per
		// file content.
		Preconditions.checkArgument(fetchResources.stream().allMatch(ResourceReference::isFile),
				"The PreCommitFileFindingsFetcher does not support folders as ResourceReference.");
		this.cacheBehaviour = cacheBehaviour;
		findingsCache = serviceRegistry.getService(IFetchFindingsTaskCache.class);
	}

	@Override
	public void doFetchFindings(Set<ResourceReference> fetchFileResources) {
		LOGGER.traceEntry("Fetching pre-commit results for selected resources {}.", fetchFileResources);
		// Every requested file gets a pending state first, and each branch below later replaces it
		// with a success or a failure.
		fetchFileResources.forEach(fetchFindingStateService::setFindingsFetchPending);

		Set<PreCommitUploadItem> uploadItems = buildUploadItems(fetchFileResources);
		if (!cacheBehaviour.shouldRead()) {
			LOGGER.debug("Fetch without cache.");
			fetchPreCommitResults(uploadItems);
		} else {
			// Items are split by their cached value; getCachedFindings stores null for a cache
			// miss, so one map serves both filters.
			Map<PreCommitUploadItem, List<Finding>> uploadItemsAndCachedFindings = getCachedFindings(uploadItems);
			Map<PreCommitUploadItem, List<Finding>> uploadItemsWithCachedFindings = Maps.filterValues(uploadItemsAndCachedFindings,
					PreCommitFileFindingsFetcher::hasFindings);
			LOGGER.debug("Found resources with cached findings: {}", uploadItemsWithCachedFindings);
			uploadItemsWithCachedFindings.forEach((uploadItem, findings) -> fetchFindingStateService
					.setFindingsFetchSuccessful(uploadItem.getLocalResource(), findings));

			Set<PreCommitUploadItem> uploadItemsWithoutCachedFindings = Maps.filterValues(uploadItemsAndCachedFindings,
					PreCommitFileFindingsFetcher::hasNoFindings).keySet();
			LOGGER.debug("Found resources without cached findings: {}", uploadItemsWithoutCachedFindings);

			// When every item was served from the cache, no upload is sent.
			if (!uploadItemsWithoutCachedFindings.isEmpty()) {
				fetchPreCommitResults(uploadItemsWithoutCachedFindings);
			}
		}

		LOGGER.traceExit();
	}

	/**
	 * Consolidates all cached findings if they exist for given {@link PreCommitUploadItem}s.
	 */
	private Map<PreCommitUploadItem, List<Finding>> getCachedFindings(Set<PreCommitUploadItem> uploadItems) {
		Map<PreCommitUploadItem, List<Finding>> cachedEntries = new HashMap<>();
		// A HashMap accepts the null value that marks a miss, which the two filters in
		// doFetchFindings then test.
		uploadItems
				.forEach(item -> cachedEntries.put(item, getCachedFindings(item).orElse(null)));
		return cachedEntries;
	}

	private void fetchPreCommitResults(Collection<PreCommitUploadItem> uploadItems) {
		fetchPreCommitResults(uploadItems, preCommitResultItems -> {
			PreCommitResult preCommitResult = preCommitResultItems.getPreCommitResult();
			// Global errors take precedence over the finished state. A result that has neither
			// global errors nor is finished is ignored by this callback.
			if (preCommitResult.hasGlobalErrors()) {
				notificationService.reportNotifications(causeForFetchingFindings,
						Notifications.preCommitError(preCommitResult));
				preCommitResultItems.getUploadItems().forEach(uploadItem ->
							fetchFindingStateService.setFindingsFetchFailure(uploadItem.getLocalResource(),
									EFindingFetchError.API, preCommitResult.getSquashedGlobalErrors()));
			} else if (preCommitResult.isFinished()) {
				notificationService.reportNotifications(causeForFetchingFindings,
						Notifications.preCommitError(preCommitResult));
				handleResults(preCommitResult, preCommitResultItems.getUploadItems());
			}
		});
	}

	private Optional<? extends List<Finding>> getCachedFindings(PreCommitUploadItem uploadItem) {
		// The cache key includes the content hash, so any edit to the file makes the lookup miss.
		// Without a branch the key uses null.
		String baseBranch = uploadItem.getRemoteResource().getBranch().orElse(null);
		return findingsCache
				.getFindings(baseBranch, uploadItem.getLocalResource(), uploadItem.getContentHash());
	}

	private void handleResults(PreCommitResult preCommitResult, Collection<PreCommitUploadItem> allUploadItems) {
		// Paths are matched as strings against each item's uniform path. Several local items can
		// share one remote path, so each path maps to a list, which may be empty.
		Map<String, List<PreCommitUploadItem>> remotePathToUpload = new HashMap<>();
		preCommitResult.getAllAnalyzedPaths().forEach(remotePath -> {
			List<PreCommitUploadItem> items = allUploadItems.stream()
					.filter(item -> Objects.equals(item.getRemoteResource().getUniformPath().toString(), remotePath))
					.collect(Collectors.toList());
			remotePathToUpload.put(remotePath, items);
		});
		preCommitResult.getAllAnalyzedPaths().forEach(remotePath -> {
			boolean hasFindings = preCommitResult.getAnalyzedPathsWithFindings().contains(remotePath);
			// A path with errors and no findings is left to the error loop below. A path with both
			// findings and errors is first marked successful here and is then marked as failed by
			// that loop.
			if (!hasFindings && preCommitResult.getAnalyzedPathsWithErrors().contains(remotePath)) {
				return;
			}
			List<PreCommitUploadItem> uploads = remotePathToUpload.get(remotePath);
			Collection<TrackedFinding> findingDtos = hasFindings ? preCommitResult.getFindings(remotePath)
					: Collections.emptyList();
			resolveFindings(findingDtos, uploads).forEach((uploadItem, findings) -> {
				// The cache is written for analyzed paths that have findings or no errors.
				if (cacheBehaviour.shouldWrite()) {
					updateCache(uploadItem, findings);
				}

				fetchFindingStateService.setFindingsFetchSuccessful(uploadItem.getLocalResource(), findings);
			});
		});
		preCommitResult.getAnalyzedPathsWithErrors().forEach(remotePath -> {
			List<PreCommitUploadItem> uploads = remotePathToUpload.get(remotePath);
			uploads.stream()
					.map(PreCommitUploadItem::getLocalResource)
					.forEach(resource -> fetchFindingStateService.setFindingsFetchFailure(resource,
							EFindingFetchError.API,
							preCommitResult.getSquashedErrors(remotePath)));

		});
	}

	private void updateCache(PreCommitUploadItem uploadItem, List<Finding> findings) {
		String baseBranch = uploadItem.getRemoteResource().getBranch().orElse(null);
		findingsCache
				.updateFindings(baseBranch,
						uploadItem.getLocalResource(), uploadItem.getContentHash(), findings);
	}

	/**
	 * For a local {@link ResourceReference} multiple {@link Finding}s can be associated. For example, if a relative
	 * path was uploaded to multiple top-level {@link ResourceReference}s. Therefore, in case this method returns
	 * {@link Finding}s for multiple {@link PreCommitUploadItem}s the results are valid for each of the returned local
	 * {@link ResourceReference}s.
	 */
	private Map<PreCommitUploadItem, List<Finding>> resolveFindings(Collection<TrackedFinding> findingDtos,
																	Collection<PreCommitUploadItem> uploadItems) {
		Map<PreCommitUploadItem, List<Finding>> result = new HashMap<>();
		// Every item starts with an empty list, so an item whose findings are all dropped is still
		// recorded as a success with no findings.
		uploadItems.forEach(uploadItem1 -> result.put(uploadItem1, new ArrayList<>()));

		for (TrackedFinding findingDto : findingDtos) {
			for (PreCommitUploadItem uploadItem : uploadItems) {
				UniformPath uniformPath = UniformPathCompatibilityUtil.convert(findingDto.getLocation().getUniformPath());
				// Callers pass only findings and items that share one remote path; any mismatch
				// fails here with an IllegalArgumentException.
				Preconditions.checkArgument(
						Objects.equals(uniformPath, uploadItem.getRemoteResource().getUniformPath()),
						"UniformPath of FindingDto and RemoteResource need to match.");
				String baseBranch = null;
				CommitDescriptor birthCommit = findingDto.getBirthCommit();
				// Without a birth commit the base branch stays null and is used as such in the
				// pre-commit branch name below.
				if (birthCommit != null) {
					baseBranch = birthCommit.getBranchName();
				}
				String expectedPrecommitBranchName = baseBranch;
				// A finding that is already on a pre-commit branch keeps that branch. Otherwise
				// the branch name is derived from the base branch and the username stored for the
				// item's server.
				if (!PreCommitUtils.isPreCommitBranch(baseBranch)) {
					String username = credentialsManager
							.getServer(uploadItem.getRemoteResource().getServerUrl()).get().getUsername();
					expectedPrecommitBranchName = PreCommitUtils.getPreCommit3BranchName(username, baseBranch);
				}

				RemoteResourceReference resourceOnPreCommitBranch =
						uploadItem.getRemoteResource().withNewBranch(expectedPrecommitBranchName);
				// A finding that extractFinding cannot turn into a Finding for this item is
				// dropped.
				FindingUtils.extractFinding(findingDto, baseBranch, uploadItem.getLocalResource(), resourceOnPreCommitBranch)
						.ifPresent(finding -> result.get(uploadItem).add(finding));
			}
		}

		return result;
	}

	@Override
	protected PreCommitUploadData buildPreCommitUploadData(List<PreCommitUploadItem> uploadItems) {
		Map<UniformPath, String> uniformPathToContentMap = new HashMap<>();
		for (PreCommitUploadItem uploadItem : uploadItems) {
			// Contents are read from the local resource, and a file that cannot be read is put
			// into the map with a null content.
			String content = resourceResolutionService.readContents(uploadItem.getLocalResource()).orElse(null);
			uniformPathToContentMap.put(uploadItem.getRemoteResource().getUniformPath(), content);
		}
		return new PreCommitUploadData(uniformPathToContentMap, Collections.emptyList());
	}

	@Override
	protected void onFetchError(ResourceReference localResourceReference, EFindingFetchError error, String message) {
		fetchFindingStateService.setFindingsFetchFailure(localResourceReference, error, message);
	}

	@Override
	protected void onTaskCanceled(ResourceReference resourceReference) {
		fetchFindingStateService.setFindingsFetchFailure(resourceReference, EFindingFetchError.CANCELED,
				"Fetching findings canceled.");
	}
}
