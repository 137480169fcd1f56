/*
 * Runs a pre-commit analysis on local file contents and turns the per-path result into a
 * finding-fetch success or failure for each uploaded file. Both methods override hooks of the base
 * class: buildPreCommitUploadData supplies a path-to-content map in which null marks a deleted
 * file, and handleResults receives the analysis result together with the upload items. For each
 * analyzed path, error details whose type is a known warning type become file warnings, and any
 * other error makes the fetch fail. Successful findings are cached only when the cache behaviour
 * allows writing and no warnings were raised.
 */
package com.melnevo.ide.commons.findings.tasks.fetcher;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.melnevo.ide.commons.findings.EFindingFetchFailureCause;
import com.melnevo.ide.commons.findings.FileAnalysisWarning;
import com.melnevo.ide.commons.findings.FileAnalysisWarning.EWarningType;
import com.melnevo.ide.commons.findings.FindingFetchResult;
import com.melnevo.ide.commons.findings.FindingsFetchFailure;
import com.melnevo.ide.commons.findings.FindingsFetchSuccess;
import com.melnevo.ide.commons.findings.IdeFinding;
import com.melnevo.ide.commons.findings.IdePreCommitResult;
import com.melnevo.ide.commons.findings.IdePreCommitResult.PreCommitErrorDetail;
import com.melnevo.ide.commons.findings.PreCommitUploadItem;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.notification.ENotificationCause;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.TaskBase;
import com.melnevo.ide.config.path.CodePath;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Fetches the {@link IdeFinding}s for a set of {@link ResourceReference}s using a pre-commit analysis.
 * <p>
 * The pre-commit analysis performs static analysis on a set of upload-items, while the upload-items are created from
 * local file-contents.
 */
public class PreCommitFileFindingsFetcher extends PreCommitFindingsFetcherBase {

	/**
	 * Only file references are accepted; a folder anywhere in the collection throws
	 * IllegalArgumentException after the base constructor has already run.
	 */
	public PreCommitFileFindingsFetcher(IServiceRegistry serviceRegistry, Collection<ResourceReference> fetchResources,
			ENotificationCause causeForFetchingFindings, int pollingIntervalInSec, TaskBase<?> ownerTask,
			ECacheBehaviour cacheBehaviour, boolean reset) {
		super(serviceRegistry, fetchResources, causeForFetchingFindings, pollingIntervalInSec, ownerTask,
				cacheBehaviour, reset);
		Preconditions.checkArgument(
				fetchResources.stream().allMatch(ResourceReference::isFile),
				"The PreCommitFileFindingsFetcher does not support folders as ResourceReference."
		);
	}

	@Override
	protected Map<CodePath, @Nullable String> buildPreCommitUploadData(List<PreCommitUploadItem> uploadItems) {
		// Keyed by remote code path, so items that share a path overwrite each other and the last
		// one in the list wins.
		Map<CodePath, @Nullable String> uploadData = new HashMap<>();
		for (PreCommitUploadItem uploadItem : uploadItems) {
			CodePath codePath = uploadItem.getRemoteResource().getCodePath();
			// A deletion is sent as null content rather than the item's content.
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
		for (PreCommitUploadItem uploadItem : uploadItems) {
			FindingFetchResult fetchResult = toFindingFetchResult(preCommitResult, uploadItem);
			// Paths the analysis did not cover get no state update at all.
			if (fetchResult == null) continue;

			ResourceReference localResource = uploadItem.getLocalResource().getResource();

			fetchResult.match(success -> {
				// Results with file-specific warnings, such as an excluded file, are not cached
				// even when the cache behaviour allows writing.
				if (cacheBehaviour.shouldWrite() && success.getFileSpecificWarnings().isEmpty()) {
					updateCache(uploadItem, success.getFindings());
				}
				findingStateService.setFindingsFetchSuccessful(localResource, success);
			}, failure -> {
				findingStateService.setFindingsFetchFailed(localResource, failure);
			});
		}
	}

	/**
	 * Returns null for a path missing from the analyzed paths; otherwise builds a failure if any
	 * hard error exists, else a success that carries the warnings.
	 */
	private FindingFetchResult toFindingFetchResult(IdePreCommitResult preCommitResult,
			PreCommitUploadItem uploadItem) {
		CodePath remotePath = uploadItem.getRemoteResource().getCodePath();
		if (!preCommitResult.getAllAnalyzedPaths().contains(remotePath)) {
			return null;
		}

		ImmutableCollection<PreCommitErrorDetail> allErrors = preCommitResult.getErrors(remotePath);
		// partitioningBy always yields both keys: true holds the errors whose API type names a
		// known EWarningType, false holds the rest, which count as hard errors.
		Map<Boolean, List<PreCommitErrorDetail>> partitionedErrors =
				allErrors.stream().collect(Collectors.partitioningBy(
						error -> EWarningType.fromApiTypeString(error.getType()).isPresent()));
		List<PreCommitErrorDetail> hardErrors = partitionedErrors.get(false);

		List<IdeFinding> resolvedFindings = resolveFindings(preCommitResult, uploadItem, remotePath);

		if (!hardErrors.isEmpty()) {
			// Example: hard errors with messages A and B give the failure message "A\nB"; the
			// resolved findings still travel with the failure.
			String squashedHardErrorMessages =
					hardErrors.stream().map(PreCommitErrorDetail::getMessage).collect(Collectors.joining("\n"));
			return FindingsFetchFailure.of(EFindingFetchFailureCause.API, squashedHardErrorMessages, resolvedFindings);
		}

		List<PreCommitErrorDetail> warningDetails = partitionedErrors.get(true);
		ImmutableList<FileAnalysisWarning> warnings = warningDetails.stream()
				.map(detail -> createWarning(detail, uploadItem))
				.collect(ImmutableList.toImmutableList());
		// The total count passed is the number of resolved findings.
		return FindingsFetchSuccess.of(resolvedFindings, resolvedFindings.size(), 0, 0, warnings);
	}

	private FileAnalysisWarning createWarning(PreCommitErrorDetail detail, PreCommitUploadItem uploadItem) {
		// get() cannot fail here, because only details from the true partition, whose type already
		// parsed, reach this method.
		EWarningType warningType = EWarningType.fromApiTypeString(detail.getType()).get();
		String message = getWarningMessage(warningType, detail.getMessage());
		// Excluded files are reported with an absent remote resource.
		RemoteResourceReference remoteResource = uploadItem.getRemoteResource();
		if (warningType == EWarningType.FILE_EXCLUDED) {
			remoteResource = remoteResource.asAbsent();
		}
		return new FileAnalysisWarning(warningType, message, uploadItem.getLocalResource().getResource(),
				remoteResource);
	}

	private String getWarningMessage(EWarningType warningType, String defaultMessage) {
		// Only FILE_EXCLUDED gets a fixed text; every other warning type keeps the message from
		// the API.
		switch (warningType) {
		case FILE_EXCLUDED:
			return "Excluded by project include/exclude-path pattern.";
		}
		return defaultMessage;
	}

	/**
	 * The cache entry is keyed by the remote resource and the hash of the uploaded content.
	 */
	private void updateCache(PreCommitUploadItem uploadItem, List<IdeFinding> findings) {
		findingsCache.updateFindings(uploadItem.getRemoteResource(), uploadItem.getContentHash(), findings);
	}
}
