package com.melnevo.ide.commons.client.impl.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Contains information about the available branches including the available live branches.
 */
public record BranchesInfo65Dto(@JsonProperty("liveBranches") List<String> liveBranches) {
    /**
     * The explicit key keeps the JSON name "liveBranches" fixed even if the record component is
     * renamed.
     */
    @JsonProperty("liveBranches")
    @Override
    public List<String> liveBranches() {
        return liveBranches;
    }
}
