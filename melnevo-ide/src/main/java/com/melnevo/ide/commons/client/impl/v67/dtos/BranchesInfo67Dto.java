/*
 * Holds the live branch names, read from the liveBranches JSON property.
 */
package com.melnevo.ide.commons.client.impl.v67.dtos;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * List of branches that are 'live'.
 */
public record BranchesInfo67Dto (@JsonProperty(LIVE_BRANCHES_PROPERTY) List<String> liveBranches) {

	private static final String LIVE_BRANCHES_PROPERTY = "liveBranches";

}
