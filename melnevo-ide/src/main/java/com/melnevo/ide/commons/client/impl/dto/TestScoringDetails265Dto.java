/*
 * Wraps one test implementation name, read from and written to the JSON key testImplementation.
 */
package com.melnevo.ide.commons.client.impl.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

public record TestScoringDetails265Dto(@JsonProperty("testImplementation") String testImplementation) {
    @JsonProperty("testImplementation")
    @Override
    public String testImplementation() {
        return testImplementation;
    }
}
