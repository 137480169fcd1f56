/*
 * Carries the server's matching test implementations, one TestScoringDetails265Dto each, under the
 * JSON key matchingTestImplementations.
 */
package com.melnevo.ide.commons.client.impl.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public record RelatedTestsResult265Dto(@JsonProperty("matchingTestImplementations") List<TestScoringDetails265Dto> matchingTestImplementations
) {
    /**
     * Returns the stored list itself; the record makes no copy of it.
     */
    @JsonProperty("matchingTestImplementations")
    @Override
    public List<TestScoringDetails265Dto> matchingTestImplementations() {
        return matchingTestImplementations;
    }
}
