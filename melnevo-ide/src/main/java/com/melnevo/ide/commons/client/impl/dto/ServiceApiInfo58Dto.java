package com.melnevo.ide.commons.client.impl.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Metadata about the API supported by a specific Melnevo instance.
 *
 */
public record ServiceApiInfo58Dto(@JsonProperty("maxApiVersion") MelnevoVersion10Dto maxApiVersion,
                                  @JsonProperty("minApiVersion") MelnevoVersion10Dto minApiVersion) {

    /**
     * The maximum API version the Melnevo instance supports. The client can rely on all REST endpoints up until this
     * version to be functional. Even higher versions might work.
     */
    @JsonProperty("maxApiVersion")
    @Override
    public MelnevoVersion10Dto maxApiVersion() {
        // Together with minApiVersion, this bounds the API versions the client can rely on.
        return maxApiVersion;
    }

    /**
     * The minimum API version the Melnevo instance supports. The client can rely on all REST endpoints from this
     * version on to be functional.
     */
    @JsonProperty("minApiVersion")
    @Override
    public MelnevoVersion10Dto minApiVersion() {
        return minApiVersion;
    }
}
