package com.melnevo.ide.commons.client.impl.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Strings;
import com.melnevo.ide.commons.findings.IdePreCommitResult;
import com.melnevo.ide.config.path.CodePath;

import java.util.Collection;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A result object returned by Melnevo's precommit poll endpoint.
 */
public record PreCommit3Result67Dto(@JsonProperty("token") @Nullable String token,
                                    @JsonProperty("error") @Nullable String error,
                                    @JsonProperty("findings") @Nullable List<TrackedFinding67Dto> findings) {

    /** The error type under which the single error string of this API version is reported. */
    private static final String LEGACY_ERROR_TYPE = "LEGACY_PRE_COMMIT_ERRORS";

    /**
     * Converts a {@link PreCommit3Result67Dto} to an {@link IdePreCommitResult}.
     *
     * @param preCommit3Result the {@link PreCommit3Result67Dto} to convert
     * @param uploadedPaths    the paths that were uploaded with the pre-commit request
     * @return the converted {@link IdePreCommitResult}
     */
    public static IdePreCommitResult convertToIdePreCommitResult(PreCommit3Result67Dto preCommit3Result,
            Collection<CodePath> uploadedPaths) {
        // A non-empty error string ends the analysis: the result is finished and carries only this
        // global error, which invalidates the results; token and findings are dropped.
        if (!Strings.isNullOrEmpty(preCommit3Result.error())) {
            return IdePreCommitResult.finished()
                    .addGlobalError(LEGACY_ERROR_TYPE, preCommit3Result.error(), true)
                    .addGeneralPaths(uploadedPaths).build();
        }
        return IdePreCommitResult.pending(preCommit3Result.token())
                .addFindings(TrackedFinding67Dto.convertToIdeFindings(preCommit3Result.findings()))
                .addGeneralPaths(uploadedPaths).build();
    }

    /** This is @Nullable because if there is an error, there is no token. */
    @JsonProperty("token")
    @Override
    public @Nullable String token() {
        // Null when the server reports an error, so check error before using the token.
        return token;
    }

    /** In case of error, this contains a human-readable error message. */
    @JsonProperty("error")
    @Override
    public @Nullable String error() {
        return error;
    }

    /** Findings the server has found in the uploaded files. */
    @JsonProperty("findings")
    @Override
    public @Nullable List<TrackedFinding67Dto> findings() {
        // May be null, and null must be handled separately from an empty list.
        return findings;
    }
}
