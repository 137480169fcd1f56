package com.melnevo.ide.commons.client.impl.v60;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.lang.ToStringHelpers;

import java.util.List;

/**
 * Contains the main branch view along with all active branches.
 */
public class BranchesInfo60Dto {

	private final String mainBranchName;

	private final List<String> branchNames;

	/**
	 * Jackson builds instances through this constructor from the "mainBranchName" and
	 * "branchNames" keys. A key missing from the response leaves its field null.
	 */
	@JsonCreator
	public BranchesInfo60Dto(@JsonProperty("mainBranchName") String mainBranchName,
			@JsonProperty("branchNames") List<String> branchNames) {
		this.mainBranchName = mainBranchName;
		this.branchNames = branchNames;
	}

	/**
	 * @return the name of the default branch.
	 */
	public String getDefaultBranchName() {
		return mainBranchName;
	}

	/**
	 * @return Returns the names of all active branches.
	 */
	public List<String> getActiveBranchNames() {
		// This may be null when the response has no "branchNames" key.
		return branchNames;
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this)
				.toString();
	}
}
