package com.melnevo.ide.commons.client.exceptions;

import java.util.Objects;

/**
 * Thrown when the requested branch is not among the branches that the Melnevo server knows for a project.
 */
public class BranchNotFoundException extends ApiExceptionBase {

	private static final long serialVersionUID = 1L;

	private final String branch;

	/** Creates the exception for the given branch name. */
	public BranchNotFoundException(String branch) {
		super("Branch '" + branch + "' not found");
		this.branch = Objects.requireNonNull(branch);
	}

	/** The name of the branch that the server does not know. */
	public String getBranch() {
		return branch;
	}
}
