/*
 * Turns single-file upload items into a path-to-content map for a pre-commit analysis, then routes
 * the returned result back to each local file. Paths with findings are marked successful, and
 * their findings are cached when the cache behaviour allows writing. Paths with errors are marked
 * failed, with the squashed API errors. The constructor rejects any resource that is not a file.
 */
package com.melnevo.ide.commons.findings.tasks.fetcher;

import com.google.common.base.Preconditions;
import com.melnevo.ide.commons.findings.EFindingFetchError;
import com.melnevo.ide.commons.findings.IdeFinding;
import com.melnevo.ide.commons.findings.IdePreCommitResult;
import com.melnevo.ide.commons.findings.PreCommitUploadItem;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.notification.ENotificationCause;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.TaskBase;
import com.melnevo.ide.config.path.CodePath;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A {@link PreCommitFindingsFetcherBase} which only supports single files and doesn't recurse into sub folders.
 */
public class PreCommitFileFindingsFetcher extends PreCommitFindingsFetcherBase {

	/**
	 * Creates a new instance with the given caching behavior.
	 */
	public PreCommitFileFindingsFetcher(IServiceRegistry serviceRegistry,
			Collection<ResourceReference> fetchResources, ENotificationCause causeForFetchingFindings,
			int pollingIntervalInSec,
			TaskBase ownerTask, ECacheBehaviour cacheBehaviour) {
		super(serviceRegistry, fetchResources, causeForFetchingFindings, pollingIntervalInSec, ownerTask, cacheBehaviour);
		// Runs after the base constructor, so one folder in the collection throws
		// IllegalArgumentException only once the base state is built.
		Preconditions.checkArgument(fetchResources.stream().allMatch(ResourceReference::isFile),
				"The PreCommitFileFindingsFetcher does not support folders as ResourceReference.");
	}

	@Override
	protected Map<CodePath, @Nullable String> buildPreCommitUploadData(List<PreCommitUploadItem> uploadItems) {
		Map<CodePath, @Nullable String> uploadData = new HashMap<>();
		for (PreCommitUploadItem uploadItem : uploadItems) {
			CodePath codePath = uploadItem.getRemoteResource().getCodePath();
			// A deletion is sent as null content, which is why the map values are nullable. If two
			// items share a code path, the later one overwrites the earlier.
			if (uploadItem.isDeletion()) {
				uploadData.put(codePath, null);
			} else {
				uploadData.put(codePath, uploadItem.getContent());
			}
		}
		return uploadData;
	}

	@Override
	protected void handleResults(IdePreCommitResult preCommitResult, Collection<PreCommitUploadItem> uploadItems) {
		for (CodePath remotePath : preCommitResult.getAnalyzedPathsWithFindings()) {
			PreCommitUploadItem correspondingUpload = getCorrespondingUploadItem(uploadItems, remotePath);
			List<IdeFinding> resolvedFindings = resolveFindings(preCommitResult, correspondingUpload, remotePath);
			// The cache key includes the content hash, so the stored findings only match the exact
			// content that was analyzed.
			if (cacheBehaviour.shouldWrite()) {
				updateCache(correspondingUpload, resolvedFindings);
			}
			fetchFindingStateService
					.setFindingsFetchSuccessful(correspondingUpload.getLocalResource().getResource(), resolvedFindings);
		}

		for (CodePath remotePath : preCommitResult.getAnalyzedPathsWithErrors()) {
			PreCommitUploadItem correspondingUpload = getCorrespondingUploadItem(uploadItems, remotePath);
			// Findings are still resolved for failed paths and passed along with the failure, so
			// any partial results reach the state service.
			List<IdeFinding> resolvedFindings = resolveFindings(preCommitResult, correspondingUpload, remotePath);
			fetchFindingStateService.setFindingsFetchFailure(correspondingUpload.getLocalResource().getResource(),
					EFindingFetchError.API, preCommitResult.getSquashedErrors(remotePath), resolvedFindings);
		}
	}

	private void updateCache(PreCommitUploadItem uploadItem, List<IdeFinding> findings) {
		findingsCache.updateFindings(uploadItem.getRemoteResource(), uploadItem.getContentHash(), findings);
	}
}
