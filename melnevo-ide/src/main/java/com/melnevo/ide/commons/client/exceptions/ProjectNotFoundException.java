package com.melnevo.ide.commons.client.exceptions;

import java.util.Objects;

/**
 * Thrown when the Melnevo server does not know the requested project (HTTP 404 on a project endpoint).
 */
public class ProjectNotFoundException extends ApiExceptionBase {

	private static final long serialVersionUID = 1L;

	private final String projectId;

	/** Creates the exception for the given public project ID. */
	public ProjectNotFoundException(String projectId) {
		super("Project '" + projectId + "' not found");
		this.projectId = Objects.requireNonNull(projectId);
	}

	/** The public ID of the project that the server does not know. */
	public String getProjectId() {
		return projectId;
	}
}
