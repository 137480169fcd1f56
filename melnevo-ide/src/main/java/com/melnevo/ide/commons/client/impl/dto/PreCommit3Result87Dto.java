/*
 * Maps a pre-commit analysis response read by Jackson to the IDE's IdePreCommitResult. The
 * conversion starts a pending result from the response token. It then adds the converted error
 * details, the converted findings and the uploaded paths, and builds the result. Error details are
 * immutable value objects whose equality covers all four fields. The nested enum names the error
 * types that the factory methods accept.
 */
package com.melnevo.ide.commons.client.impl.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.ide.commons.findings.IdePreCommitResult;
import com.melnevo.ide.commons.util.lang.IdeToStringHelpers;
import com.melnevo.ide.config.path.CodePath;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;

public record PreCommit3Result87Dto(
		@JsonProperty("token") @Nullable String token,
		@JsonProperty("detailedErrors") @Nullable List<PreCommit3ErrorDetail> detailedErrors,
		@JsonProperty("findings") @Nullable List<TrackedFinding67Dto> findings
) {

	/**
	 * Converts a {@link PreCommit3Result87Dto} to an {@link IdePreCommitResult}.
	 *
	 * @param preCommit3Result the {@link PreCommit3Result87Dto} to convert
	 * @param uploadedPaths    the paths that were uploaded with the pre-commit request
	 * @return the converted {@link IdePreCommitResult}
	 */
	public static IdePreCommitResult convertToIdePreCommitResult(PreCommit3Result87Dto preCommit3Result,
			Collection<CodePath> uploadedPaths) {
		// A ParseException from converting error paths or findings is rethrown as an unchecked
		// IllegalArgumentException, so callers need not declare it.
		try {
			return IdePreCommitResult.pending(preCommit3Result.token()).addErrors(
					convertErrorDetails(preCommit3Result.detailedErrors())).addFindings(
					TrackedFinding67Dto.convertToIdeFindings(preCommit3Result.findings())).addGeneralPaths(
					uploadedPaths).build();
		} catch (ParseException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static List<IdePreCommitResult.PreCommitErrorDetail> convertErrorDetails(
			@Nullable List<PreCommit3ErrorDetail> detailedErrors) throws ParseException {
		// A missing error list yields an empty, unmodifiable list instead of null.
		if (detailedErrors == null) {
			return Collections.emptyList();
		}

		List<IdePreCommitResult.PreCommitErrorDetail> errors = new ArrayList<>();
		for (PreCommit3ErrorDetail error : detailedErrors) {
			String type = error.type;
			// The misspelled server name is replaced by the name of the correctly spelled
			// constant, so both spellings reach the result as the same type string; any other type
			// string passes through unchanged, even one the enum does not list.
			if (Objects.equals(type, "PRECOMMIT_BRANCH_NOT_AVILABLE_DURING_POLL")) {
				// Maps the misspelled type to the correctly spelled enum constant
				type = EPrecommit3ErrorType.PRECOMMIT_BRANCH_NOT_AVAILABLE_DURING_POLL.toString();
			}
			// An error without a path keeps a null code path and counts as file-independent; a
			// path that fails to parse aborts the whole conversion.
			CodePath affectedCodePath = null;
			if (error.affectedUniformPath != null) {
				affectedCodePath = CodePath.parse(error.affectedUniformPath);
			}
			errors.add(
					new IdePreCommitResult.PreCommitErrorDetail(type, error.message, affectedCodePath,
							error.resultsInvalid));
		}
		return errors;
	}

	public static final class PreCommit3ErrorDetail {
		@JsonProperty("type")
		public final String type;
		@JsonProperty("message")
		public final String message;
		@JsonProperty("affectedUniformPath")
		public final @Nullable String affectedUniformPath;
		@JsonProperty("resultsInvalid")
		public final boolean resultsInvalid;

		/**
		 * Jackson builds instances through this private constructor; requireNonNull rejects a
		 * response whose type or message is missing, while the path may be absent.
		 */
		@JsonCreator
		private PreCommit3ErrorDetail(@JsonProperty("type") String type, @JsonProperty("message") String message,
				@JsonProperty(value = "affectedUniformPath") @Nullable String affectedUniformPath,
				@JsonProperty("resultsInvalid") boolean resultsInvalid) {
			this.type = Objects.requireNonNull(type);
			this.message = Objects.requireNonNull(message);
			this.affectedUniformPath = affectedUniformPath;
			this.resultsInvalid = resultsInvalid;
		}

		/**
		 * The constant's name becomes the type string and analysisAborted is stored as
		 * resultsInvalid; no path is set.
		 */
		public static PreCommit3ErrorDetail createFileIndependentError(EPrecommit3ErrorType type, String message,
				boolean analysisAborted) {
			return new PreCommit3ErrorDetail(type.toString(), message, null, analysisAborted);
		}

		/**
		 * Same as the file-independent factory, except that the error is bound to the given
		 * uniform path.
		 */
		public static PreCommit3ErrorDetail createErrorForFile(EPrecommit3ErrorType type, String message,
				String affectedUniformPath, boolean analysisAborted) {
			return new PreCommit3ErrorDetail(type.toString(), message, affectedUniformPath, analysisAborted);
		}

		/** Returns whether this error invalidated the results without being bound to a specific file. */
		public boolean isFileIndependentAbortionError() {
			// For example, resultsInvalid true with a null path gives true; a set path, or
			// resultsInvalid false, gives false.
			if (resultsInvalid && affectedUniformPath == null) {
				return true;
			}
			return false;
		}

		@Override
		public boolean equals(Object other) {
			if (this == other) {
				return true;
			}
			if (other == null || getClass() != other.getClass()) {
				return false;
			}
			PreCommit3ErrorDetail that = (PreCommit3ErrorDetail) other;
			// Every field takes part in the comparison, matching the fields hashed below, so equal
			// details always share a hash code.
			return resultsInvalid == that.resultsInvalid
					&& Objects.equals(type, that.type)
					&& Objects.equals(message, that.message)
					&& Objects.equals(affectedUniformPath, that.affectedUniformPath);
		}

		@Override
		public int hashCode() {
			return Objects.hash(type, message, affectedUniformPath, resultsInvalid);
		}

		@Override
		public String toString() {
			return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
		}
	}

	/**
	 * Set of Details Types that can occur
	 */
	public enum EPrecommit3ErrorType {
		PRECOMMIT_COMMIT_ANALYSIS_DISABLED_ON_SERVER,
		FILE_COUNT_LIMIT,
		FILE_SIZE_LIMIT,
		USER_TIME_LIMIT,
		MELNEVO_LICENSE_ERROR,
		PRECOMMIT_BRANCH_NOT_AVAILABLE_DURING_POLL,
		FILE_EXCLUDED_BY_PROJECT_CONFIGURATION,
		NO_VALID_CONNECTOR,
		ANALYSIS_NOT_LIVE,
		BRANCH_UNKNOWN
	}
}
