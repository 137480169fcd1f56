package com.melnevo.ide.commons.findings.tasks.fetcher;

import static com.google.common.base.Preconditions.checkArgument;
import static java.util.Collections.emptyList;

import com.melnevo.ide.commons.client.impl.dto.PreCommit3Result87Dto.EPrecommit3ErrorType;
import com.melnevo.ide.commons.findings.IdePreCommitResult;
import com.melnevo.ide.commons.findings.IdePreCommitResult.PreCommitErrorDetail;
import com.melnevo.ide.commons.findings.IdePreCommitResult.PreCommitResultBuilder;
import com.melnevo.ide.commons.findings.PreCommitUploadItem;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

/** Checks the upload limits enforced by Melnevo. */
class LocalUploadLimitsChecker {

	/** The maximum number of files that can be uploaded in a PreCommit analysis request. */
	private final int maxFileCount;

	/** The maximum file size of a preCommit analysis upload in bytes. */
	private final int maxFileSize;

	/** Result of the limits check. Constructed by {@link LocalUploadLimitsChecker#check(List)}. */
	public static class Result {

		private final List<PreCommitUploadItem> nonViolatingUploadItems;
		private final List<PreCommitUploadItem> violatingUploadItems;

		private final List<PreCommitErrorDetail> globalViolations;
		private final List<PreCommitErrorDetail> localViolations;

		private Result(List<PreCommitUploadItem> nonViolatingUploadItems,
				List<PreCommitUploadItem> violatingUploadItems, List<PreCommitErrorDetail> globalViolations,
				List<PreCommitErrorDetail> localViolations) {
			this.nonViolatingUploadItems = Objects.requireNonNull(nonViolatingUploadItems);
			this.violatingUploadItems = Objects.requireNonNull(violatingUploadItems);
			this.globalViolations = Objects.requireNonNull(globalViolations);
			this.localViolations = Objects.requireNonNull(localViolations);
		}

		/** @see #getNonViolatingUploadItems() */
		public boolean foundAnyViolation() {
			// This is true exactly when the violating list is non-empty, because every violation
			// path puts at least one item there.
			return !globalViolations.isEmpty() || !localViolations.isEmpty();
		}

		/**
		 * Creates an artificial finished preCommit result that contains the found limit violations as global and
		 * local errors.
		 */
		public IdePreCommitResult createArtificialResultForViolations() {
			PreCommitResultBuilder artificialResult = IdePreCommitResult.finished();
			artificialResult.addGlobalErrors(globalViolations);
			artificialResult.addLocalErrors(localViolations);
			return artificialResult.build();
		}

		/** The upload items that did not violate any limits. */
		public List<PreCommitUploadItem> getNonViolatingUploadItems() {
			return nonViolatingUploadItems;
		}

		/** The upload items that violated an upload limit. */
		public List<PreCommitUploadItem> getViolatingUploadItems() {
			return violatingUploadItems;
		}

		private static Result withoutViolation(List<PreCommitUploadItem> uploadItems) {
			return new Result(uploadItems, emptyList(), emptyList(), emptyList());
		}

		private static Result withGlobalViolation(List<PreCommitUploadItem> uploadItems,
				PreCommitErrorDetail violation) {
			return new Result(emptyList(), uploadItems, List.of(violation), emptyList());
		}

		private static Result withLocalViolations(List<PreCommitUploadItem> allUploadItems,
				List<PreCommitUploadItem> violatingUploadItems,
				Function<PreCommitUploadItem, PreCommitErrorDetail> errorCreator) {
			// removeAll works by equals, so any item equal to a violating one is also removed from
			// the non-violating list.
			List<PreCommitUploadItem> nonViolatingUploadItems = new ArrayList<>(allUploadItems);
			nonViolatingUploadItems.removeAll(violatingUploadItems);
			List<PreCommitErrorDetail> errors = violatingUploadItems.stream().map(errorCreator)
					.collect(Collectors.toList());
			return new Result(nonViolatingUploadItems, violatingUploadItems, emptyList(), errors);
		}

	}

	/**
	 * @param maxFileCount
	 * 		the maximum number of file that can be uploaded in a PreCommit analysis request.
	 * @param maxFileSize
	 * 		the maximum file size of a preCommit analysis upload in bytes.
	 */
	public LocalUploadLimitsChecker(int maxFileCount, int maxFileSize) {
		// Zero limits are accepted. With a count limit of 0 any non-empty upload violates, and
		// with a size limit of 0 any file with content violates.
		checkArgument(maxFileCount >= 0);
		checkArgument(maxFileSize >= 0);
		this.maxFileCount = maxFileCount;
		this.maxFileSize = maxFileSize;
	}

	/** Check if the given files violate the upload limits set by Melnevo. */
	public Result check(List<PreCommitUploadItem> filesToUpload) {
		// All items must share server, project and branch, because the limits apply to one
		// pre-commit request. An empty list passes all three checks.
		checkArgument(haveSameProperty(filesToUpload, PreCommitUploadItem::getServer),
				"Not all uploads target the same server");
		checkArgument(haveSameProperty(filesToUpload, PreCommitUploadItem::getMelnevoProject),
				"Not all uploads target the same Melnevo project");
		checkArgument(haveSameProperty(filesToUpload, PreCommitUploadItem::getRemoteBranch),
				"Not all uploads target the same remote branch");

		// Max file count check
		if (filesToUpload.size() > maxFileCount) {
			// Example: a limit of 100 files and 101 uploads gives all 101 items as violating and
			// none as non-violating.
			return Result.withGlobalViolation(filesToUpload, maxFileCountExceeded(maxFileCount));
		}

		// Max file size check
		List<PreCommitUploadItem> oversizedUploads = filesToUpload.stream()
				.filter(upload -> upload.getContentSize() > maxFileSize).collect(Collectors.toList());
		if (!oversizedUploads.isEmpty()) {
			// Oversized files are split off with one local error each. The remaining files can
			// still be uploaded.
			return Result.withLocalViolations(filesToUpload, oversizedUploads,
					oversizedUpload -> maxFileSizeExceeded(maxFileSize, oversizedUpload));
		}

		return Result.withoutViolation(filesToUpload);
	}

	/** Returns true if all elements have the same property retrieved by the given extractor. */
	private static <P> boolean haveSameProperty(List<PreCommitUploadItem> uploadedFiles,
			Function<PreCommitUploadItem, P> propertyExtractor) {
		// A distinct count of at most one makes empty and single-item lists pass. Properties are
		// compared with equals.
		return uploadedFiles.stream().map(propertyExtractor).distinct().count() <= 1;
	}

	private static PreCommitErrorDetail maxFileCountExceeded(int maxFileCount) {
		String message = MessageFormat.format("Pre-commit upload exceeds server limit of {0} files", maxFileCount);
		return new PreCommitErrorDetail(EPrecommit3ErrorType.FILE_COUNT_LIMIT.toString(), message, null, true);
	}

	private PreCommitErrorDetail maxFileSizeExceeded(int maxFileSize, PreCommitUploadItem oversizedUpload) {
		String message = MessageFormat.format("File exceeds the server limit of {0} bytes: {1}", maxFileSize,
				oversizedUpload.getLocalResource().getResource().toDisplayString());
		return new PreCommitErrorDetail(EPrecommit3ErrorType.FILE_SIZE_LIMIT.toString(), message,
				oversizedUpload.getRemoteResource().getCodePath(), true);
	}

}
