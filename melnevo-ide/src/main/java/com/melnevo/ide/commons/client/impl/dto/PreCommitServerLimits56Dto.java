package com.melnevo.ide.commons.client.impl.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Information about the limits that are applied by the Melnevo server.
 *
 */
public record PreCommitServerLimits56Dto(@JsonProperty("fileCountLimit") int fileCountLimit,
                                         @JsonProperty("fileSizeLimitInBytes") int fileSizeLimitInBytes) {

    /** The maximum number of files that can be analyzed in a single upload. */
    @JsonProperty("fileCountLimit")
    @Override
    public int fileCountLimit() {
        // Stored as int, so a JSON value beyond the int range fails to deserialize.
        return fileCountLimit;
    }

    /** The maximum size (in bytes) of files that can be analyzed in a single upload. */
    @JsonProperty("fileSizeLimitInBytes")
    @Override
    public int fileSizeLimitInBytes() {
        // The int type caps this limit at Integer.MAX_VALUE bytes, which is just under 2 GiB.
        return fileSizeLimitInBytes;
    }
}
