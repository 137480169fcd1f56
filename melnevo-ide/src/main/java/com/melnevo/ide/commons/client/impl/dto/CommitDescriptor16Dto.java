package com.melnevo.ide.commons.client.impl.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.ide.commons.model.IdeCommit;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * A descriptor of a commit, containing its branch name and timestamp.
 *
 */
public record CommitDescriptor16Dto(@JsonProperty("branchName") @NonNull String branchName,
                                    @JsonProperty("timestamp") long timestamp) {

    /**
     * Rejects a null branch name, so deserializing a payload without branchName throws instead of
     * producing a descriptor with no branch.
     */
    public CommitDescriptor16Dto {
        Objects.requireNonNull(branchName);
    }

    /**
     * Converts the given {@link CommitDescriptor16Dto} to an instance of {@link IdeCommit}.
     */
    public static IdeCommit convertToIdeCommit(CommitDescriptor16Dto commitDescriptor) {
        // The branch name and timestamp are passed through as they are, with no unit conversion.
        return IdeCommit.atTimestamp(commitDescriptor.branchName, commitDescriptor.timestamp);
    }

    /** The name of the branch. */
    @JsonProperty("branchName")
    @Override
    public @NonNull String branchName() {
        return branchName;
    }

    /** The timestamp of the commit. */
    @JsonProperty("timestamp")
    @Override
    public long timestamp() {
        return timestamp;
    }
}
