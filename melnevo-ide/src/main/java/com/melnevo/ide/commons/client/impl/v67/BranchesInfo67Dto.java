/*
 * Holds the list of live branch names that Jackson reads from the liveBranches JSON property of a
 * branches response, exposed through a getter.
 */
package com.melnevo.ide.commons.client.impl.v67;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.melnevo.ide.commons.lang.ToStringHelpers;

import java.util.List;

@VisibleForTesting
public class BranchesInfo67Dto {

	private final List<String> liveBranches;

	/**
	 * The list is stored exactly as passed, with no copy and no null check.
	 */
	@JsonCreator
	public BranchesInfo67Dto(@JsonProperty("liveBranches") List<String> liveBranches) {
		this.liveBranches = liveBranches;
	}

	public List<String> getLiveBranches() {
		return liveBranches;
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}

}
