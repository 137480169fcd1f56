package com.melnevo.ide.commons.client.impl.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Encapsulates an element given to the test prioritization endpoint.
 */
public record PrioritizableTest94Dto(@JsonProperty("uniformPath") String uniformPath) {
    /**
     * Each test is sent as an object with the single key uniformPath.
     */
    @JsonProperty("uniformPath")
    @Override
    public String uniformPath() {
        return uniformPath;
    }
}
