/*
 * Clears the pre-commit findings of a set of files by uploading null content for each of their
 * remote paths and then recording the outcome per file. Paths with findings end up as an empty
 * success and paths with errors as a failure with the squashed error text. The whole findings
 * cache is dropped when any path had findings.
 */
package com.melnevo.ide.commons.findings.tasks.fetcher;

import com.google.common.base.Preconditions;
import com.melnevo.ide.commons.findings.EFindingFetchFailureCause;
import com.melnevo.ide.commons.findings.FindingsFetchFailure;
import com.melnevo.ide.commons.findings.FindingsFetchSuccess;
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
 * Deletes all the pre-commit findings for a set of {@link ResourceReference}s.
 * <p>
 * The deletion itself is done by submitting an 'empty' pre-commit analysis (by passing <code>null</code> for every
 * resource to be analyzed, meaning it does not exist locally).
 */
public class PreCommitFindingsDeleteFetcher extends PreCommitFindingsFetcherBase {
	private static final @Nullable String CONTENT_FOR_DELETION = null;

	/**
	 * Fixes the cache behaviour to IGNORE and reset to false; folders in the collection throw
	 * IllegalArgumentException.
	 */
	public PreCommitFindingsDeleteFetcher(IServiceRegistry serviceRegistry,
			Collection<ResourceReference> fetchResources,
			ENotificationCause causeForFetchingFindings, int pollingIntervalInSec,
			TaskBase<?> ownerTask) {
		super(serviceRegistry, fetchResources, causeForFetchingFindings, pollingIntervalInSec, ownerTask,
				ECacheBehaviour.IGNORE, false);
		Preconditions.checkArgument(fetchResources.stream().allMatch(ResourceReference::isFile),
				"The PreCommitFindingsDeleteFetcher does not support folders as ResourceReference.");
	}

	@Override
	protected Map<CodePath, @Nullable String> buildPreCommitUploadData(List<PreCommitUploadItem> uploadItems) {
		Map<CodePath, @Nullable String> uploadData = new HashMap<>();
		for (PreCommitUploadItem uploadItem : uploadItems) {
			// Every path gets the same null value, and duplicate paths collapse into one entry.
			uploadData.put(uploadItem.getRemoteResource().getCodePath(), CONTENT_FOR_DELETION);
		}
		return uploadData;
	}

	@Override
	protected void handleResults(IdePreCommitResult preCommitResult,
			Collection<PreCommitUploadItem> uploadItems) {
		// A path reported with findings is marked successful with an empty finding list, whatever
		// findings the result holds for it.
		for (CodePath remotePath : preCommitResult.getAnalyzedPathsWithFindings()) {
			PreCommitUploadItem correspondingUpload = getCorrespondingUploadItem(uploadItems, remotePath);
			fetchFindingStateService.setFindingsFetchSuccessful(
					correspondingUpload.getLocalResource().getResource(), FindingsFetchSuccess.of(List.of()));
		}
		// This loop runs second, so a path listed both with findings and with errors ends up as
		// failed.
		for (CodePath remotePath : preCommitResult.getAnalyzedPathsWithErrors()) {
			PreCommitUploadItem correspondingUpload = getCorrespondingUploadItem(uploadItems, remotePath);
			fetchFindingStateService.setFindingsFetchFailed(
					correspondingUpload.getLocalResource().getResource(), FindingsFetchFailure
							.of(EFindingFetchFailureCause.API, preCommitResult.getSquashedErrors(remotePath)));
		}

		// Invalidation is all-or-nothing: any path with findings drops every cached entry, not
		// only the affected ones, and with none the cache is left as it was.
		if (!preCommitResult.getAnalyzedPathsWithFindings().isEmpty()) {
			findingsCache.invalidateAll();
		}
	}
}
