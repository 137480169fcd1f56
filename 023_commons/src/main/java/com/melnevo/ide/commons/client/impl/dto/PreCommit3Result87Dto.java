package com.melnevo.ide.commons.client.impl.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.ide.commons.util.lang.IdeToStringHelpers;

import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A result object returned by Melnevo's precommit poll endpoint.
 *
 * There currently are multiple versions of the precommit result endpoint in use. This was the first version to contain
 * detailed errors whereas the {@link PreCommit3Result67Dto} is older and does not contain a detailed error.
 */
public record PreCommit3Result87Dto(@JsonProperty("token") @Nullable String token,
                                    @JsonProperty("detailedErrors") @Nullable List<PreCommit3Result87Dto.PreCommit3ErrorDetail> detailedErrors,
                                    @JsonProperty("findings") @Nullable List<TrackedFinding67Dto> findings) {
    /**
     * This is @Nullable because if there is an error, there is no token.
     */
    @JsonProperty("token")
    @Override
    public @Nullable String token() {
        return token;
    }

    /**
     * Holds structured errors in place of a plain message string. May be null, so check it before
     * iterating.
     */
    @JsonProperty("detailedErrors")
    @Override
    public @Nullable List<PreCommit3ErrorDetail> detailedErrors() {
        return detailedErrors;
    }

    /** Findings the server has found in the uploaded files. */
    @JsonProperty("findings")
    @Override
    public @Nullable List<TrackedFinding67Dto> findings() {
        return findings;
    }

    /** Type of the {@link #detailedErrors} */
    public enum EPrecommit3ErrorType {
        /** the commit check was disabled for the corresponding service user */
        PRECOMMIT_COMMIT_ANALYSIS_DISABLED_ON_SERVER,

        /** number of uploaded files exceeds limit {@link PreCommitServerLimits56Dto#fileCountLimit} */
        FILE_COUNT_LIMIT,

        /** Size of uploaded files exceeds limit {@link PreCommitServerLimits56Dto#fileSizeLimitInBytes} */
        FILE_SIZE_LIMIT,

        /** time limit exceeded */
        USER_TIME_LIMIT,

        /** The Melnevo license does not permit the analysis. */
        MELNEVO_LICENSE_ERROR,

        /** Branch that queried for pre-commit is not present on the Melnevo instance. */
        PRECOMMIT_BRANCH_NOT_AVAILABLE_DURING_POLL,

        /** The file was encountered but is excluded from analysis by the project configuration on the Melnevo server. */
        FILE_EXCLUDED_BY_PROJECT_CONFIGURATION,

        /** No Melnevo connector is configured for the query project id. */
        NO_VALID_CONNECTOR,

        /** The query branch does not provide a live analysis. */
        ANALYSIS_NOT_LIVE,

        /**
         * The query branch is unknown to Melnevo.
         */
        BRANCH_UNKNOWN
    }

    /** Detail about an error that occurred during the precommit analysis. */
    public static final class PreCommit3ErrorDetail {

        /**
         * Matches one of {@link EPrecommit3ErrorType}.
         */
        @JsonProperty("type")
        public final String type;

        /** A human readable error message. */
        @JsonProperty("message")
        public final String message;

        /**
         * The problem did not affect all data supplied by the client. To help debugging the client, we provide
         * information about which file was affected here. This helps to determine which files in the working copy could
         * not be analyzed.
         *
         * This might not be present if a problem lies outside a single file (e.g. a time out)
         */
        @JsonProperty("affectedUniformPath")
        public final @Nullable String affectedUniformPath;

        /**
         * The server was completely unable to process data of a file (maybe due to an encoding problem). This flag
         * indicates whether the problem affects the integrity of other file's data for filename.
         *
         * If this flag is set, and {@link #affectedUniformPath} is null, then the analysis was prematurely aborted and
         * the results are unusable.
         */
        @JsonProperty("resultsInvalid")
        public final boolean resultsInvalid;

        /**
         * Private, so instances come only from Jackson or the two factory methods. A null type or
         * message throws and aborts deserialization.
         */
        @JsonCreator
        private PreCommit3ErrorDetail(@JsonProperty("type") String type, @JsonProperty("message") String message,
                                      @JsonProperty("affectedUniformPath") @Nullable String affectedUniformPath,
                                      @JsonProperty("resultsInvalid") boolean resultsInvalid) {
            // The type is kept as a string rather than the enum, so a type name this client does
            // not know still deserializes.
            this.type = Objects.requireNonNull(type);
            this.message = Objects.requireNonNull(message);
            this.affectedUniformPath = affectedUniformPath;
            this.resultsInvalid = resultsInvalid;
        }

        /**
         * Creates a new {@link PreCommit3ErrorDetail} error that cannot be traced to a specific file.
         */
        public static PreCommit3ErrorDetail createFileIndependentError(EPrecommit3ErrorType type, String message,
                                                                       boolean analysisAborted) {
            // Stores the enum's name, for example FILE_COUNT_LIMIT, and no path. With
            // analysisAborted set, isFileIndependentAbortionError returns true for this detail.
            return new PreCommit3ErrorDetail(type.toString(), message, null, analysisAborted);
        }

        /**
         * Creates a new {@link PreCommit3ErrorDetail} error for a specific file.
         */
        public static PreCommit3ErrorDetail createErrorForFile(EPrecommit3ErrorType type, String message,
                                                               String affectedUniformPath, boolean analysisAborted) {
            // Unless the given path is null, this detail is never a file-independent abortion,
            // even when analysisAborted is true.
            return new PreCommit3ErrorDetail(type.toString(), message, affectedUniformPath, analysisAborted);
        }

        /**
         * Returns whether this represents a {@link PreCommit3ErrorDetail} that affects the result as a whole, i.e.
         * there will be no results returned.
         */
        public boolean isFileIndependentAbortionError() {
            // Both conditions are needed because an invalid result tied to one file leaves the
            // other files usable. Invalid with no path gives true. Invalid with a path, or not
            // invalid at all, gives false.
            return resultsInvalid && affectedUniformPath == null;
        }

        /**
         * Compares all four fields, the same set hashCode uses, so equal details collapse in
         * hash-based collections.
         */
        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            // The class is final, so the getClass check behaves the same as instanceof would.
            if (other == null || getClass() != other.getClass()) {
                return false;
            }
            PreCommit3ErrorDetail that = (PreCommit3ErrorDetail) other;
            return resultsInvalid == that.resultsInvalid && Objects.equals(type, that.type) &&
                    Objects.equals(message, that.message) &&
                    Objects.equals(affectedUniformPath, that.affectedUniformPath);
        }

        @Override
        public int hashCode() {
            // Keep this in step with equals when adding or removing a field.
            return Objects.hash(type, message, affectedUniformPath, resultsInvalid);
        }

        @Override
        public String toString() {
            // Reflective, so new fields show up here without changes.
            return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
        }
    }
}
