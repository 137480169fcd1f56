package com.melnevo.ide.commons.findings.tasks.fetcher;

import com.google.common.base.Preconditions;
import com.melnevo.ide.commons.findings.EFindingFetchError;
import com.melnevo.ide.commons.findings.IdePreCommitResult;
import com.melnevo.ide.commons.findings.PreCommitUploadItem;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.notification.ENotificationCause;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.TaskBase;
import com.melnevo.ide.config.path.CodePath;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A {@link PreCommitFindingsFetcherBase} which is used to remove all findings for a certain resource within the
 * attached IDE.
 */
public class PreCommitFindingsDeleteFetcher extends PreCommitFindingsFetcherBase {
	/**
	 * The content uploaded for every path, marking it as deleted.
	 */
	// suppress null warning as we specify "null" on purpose
	@SuppressWarnings("null:assignment")
	private static final String CONTENT_FOR_DELETION = null;

	/**
	 * Creates a new instance with the {@link ECacheBehaviour#IGNORE} caching behavior to avoid writing findings to the
	 * cache.
	 */
	public PreCommitFindingsDeleteFetcher(IServiceRegistry serviceRegistry,
			Collection<ResourceReference> fetchResources, ENotificationCause causeForFetchingFindings,
			int pollingIntervalInSec, TaskBase ownerTask) {
		// Cache writing is fixed to IGNORE, so results computed for deleted content are never
		// stored as a file's findings.
		super(serviceRegistry, fetchResources, causeForFetchingFindings, pollingIntervalInSec, ownerTask,
				ECacheBehaviour.IGNORE);
		Preconditions.checkArgument(fetchResources.stream().allMatch(ResourceReference::isFile),
				"The PreCommitFindingsDeleteFetcher does not support folders as ResourceReference.");
	}

	@Override
	protected Map<CodePath, String> buildPreCommitUploadData(List<PreCommitUploadItem> uploadItems) {
		// Every path gets null content regardless of what the item holds, so each file is sent as
		// deleted.
		Map<CodePath, String> uploadData = new HashMap<>();
		for (PreCommitUploadItem uploadItem : uploadItems) {
			uploadData.put(uploadItem.getRemoteResource().getCodePath(), CONTENT_FOR_DELETION);
		}
		return uploadData;
	}

	@Override
	protected void handleResults(IdePreCommitResult preCommitResult, Collection<PreCommitUploadItem> uploadItems) {
		// The findings returned describe deleted content, so they are never shown. Each of these
		// files ends up with no findings.
		for (CodePath remotePath : preCommitResult.getAnalyzedPathsWithFindings()) {
			PreCommitUploadItem correspondingUpload = getCorrespondingUploadItem(uploadItems, remotePath);
			// always mark this as success with an empty list of findings
			fetchFindingStateService.setFindingsFetchSuccessful(correspondingUpload.getLocalResource().getResource(),
					Collections.emptyList());
		}

		// Unlike successes, failures carry no findings list here.
		for (CodePath remotePath : preCommitResult.getAnalyzedPathsWithErrors()) {
			PreCommitUploadItem correspondingUpload = getCorrespondingUploadItem(uploadItems, remotePath);
			fetchFindingStateService.setFindingsFetchFailure(correspondingUpload.getLocalResource().getResource(),
					EFindingFetchError.API, preCommitResult.getSquashedErrors(remotePath));
		}

		// If at least one path succeeded, the whole cache and every fetch state are marked
		// outdated, not only those of the deleted paths. If only errors came back, both are left
		// unchanged.
		if (!preCommitResult.getAnalyzedPathsWithFindings().isEmpty()) {
			findingsCache.invalidateAll();
			fetchFindingStateService.setAllFindingsFetchOutdated();
		}
	}
}
