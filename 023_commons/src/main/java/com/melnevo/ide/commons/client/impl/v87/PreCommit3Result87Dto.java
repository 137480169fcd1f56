/*
 * Maps the JSON response of the 8.7 pre-commit endpoints with Jackson. It keeps token and findings
 * from the 6.7 result and adds a list of detailed errors. Each error is an immutable
 * PreCommit3ErrorDetail value with value equality. EPrecommit3ErrorType lists the error type names
 * that the factory methods turn into strings.
 */
package com.melnevo.ide.commons.client.impl.v87;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.ide.commons.client.impl.v67.dtos.PreCommit3Result67Dto;
import com.melnevo.ide.commons.client.impl.v67.dtos.TrackedFinding67Dto;
import com.melnevo.ide.commons.util.lang.IdeToStringHelpers;

import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Represents a response to committing new changes.
 */
public class PreCommit3Result87Dto extends PreCommit3Result67Dto {

	/**
	 * Null when the JSON has no such property; convertErrorDetails treats null as empty.
	 */
	@JsonProperty("detailedErrors")
	public final @Nullable List<PreCommit3ErrorDetail> detailedErrors;

	@JsonCreator
	public PreCommit3Result87Dto(@JsonProperty("token") @Nullable String token,
								 @JsonProperty("detailedErrors") @Nullable List<PreCommit3ErrorDetail> detailedErrors,
								 @JsonProperty("findings") @Nullable List<TrackedFinding67Dto> findings) {
		// The superclass's middle argument is fixed to an empty string, since no JSON property is
		// bound to it here.
		super(token, "", findings);
		this.detailedErrors = detailedErrors;
	}

	/**
	 * The detail's type is stored as a String, not as this enum, so a type name the enum lacks
	 * still deserializes.
	 */
	public enum EPrecommit3ErrorType {
		PRECOMMIT_COMMIT_ANALYSIS_DISABLED_ON_SERVER, FILE_COUNT_LIMIT, FILE_SIZE_LIMIT, USER_TIME_LIMIT,
		MELNEVO_LICENSE_ERROR, PRECOMMIT_BRANCH_NOT_AVAILABLE_DURING_POLL, FILE_EXCLUDED_BY_PROJECT_CONFIGURATION,
		NO_VALID_CONNECTOR, ANALYSIS_NOT_LIVE, BRANCH_UNKNOWN
	}

	/**
	 * Detailed information on a result that can be a file specific error or a global abortion/non-start reason.
	 */
	public final static class PreCommit3ErrorDetail {
		@JsonProperty("type")
		public final String type;
		@JsonProperty("message")
		public final String message;
		@JsonProperty("affectedUniformPath")
		public final @Nullable String affectedUniformPath;
		@JsonProperty("resultsInvalid")
		public final boolean resultsInvalid;

		@JsonCreator
		private PreCommit3ErrorDetail(@JsonProperty("type") String type,
									  @JsonProperty("message") String message,
									  @JsonProperty("affectedUniformPath") @Nullable String affectedUniformPath,
									  @JsonProperty("resultsInvalid") boolean resultsInvalid) {
			// Type and message are required: a null in the JSON throws NullPointerException during
			// deserialization.
			this.type = Objects.requireNonNull(type);
			this.message = Objects.requireNonNull(message);
			this.affectedUniformPath = affectedUniformPath;
			this.resultsInvalid = resultsInvalid;
		}

		/**
		 * True only when results are invalid and no file is named. For example, USER_TIME_LIMIT
		 * with resultsInvalid true and a null path gives true; the same error with a path gives
		 * false.
		 */
		public boolean isFileIndependentAbortionError() {
			return resultsInvalid && affectedUniformPath == null;
		}

		/**
		 * The analysisAborted flag is stored as resultsInvalid.
		 */
		public static PreCommit3ErrorDetail createFileIndependentError(EPrecommit3ErrorType type, String message, boolean analysisAborted) {
			return new PreCommit3ErrorDetail(type.toString(), message, null, analysisAborted);
		}

		public static PreCommit3ErrorDetail createErrorForFile(EPrecommit3ErrorType type, String message, String affectedUniformPath, boolean analysisAborted) {
			return new PreCommit3ErrorDetail(type.toString(), message, affectedUniformPath, analysisAborted);
		}

		@Override
		public boolean equals(Object other) {
			if (this == other) return true;
			// The exact class match, combined with equality over all four fields, keeps equals
			// consistent with hashCode.
			if (other == null || getClass() != other.getClass()) return false;
			PreCommit3ErrorDetail that = (PreCommit3ErrorDetail) other;
			return resultsInvalid == that.resultsInvalid &&
					Objects.equals(type, that.type) &&
					Objects.equals(message, that.message) &&
					Objects.equals(affectedUniformPath, that.affectedUniformPath);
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
}
