package com.melnevo.ide.commons.client.impl.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A result object returned by Melnevo's precommit poll endpoint.
 */
public record PreCommit3Result67Dto(@JsonProperty("token") @Nullable String token,
                                    @JsonProperty("error") @Nullable String error,
                                    @JsonProperty("findings") @Nullable List<TrackedFinding67Dto> findings) {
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
