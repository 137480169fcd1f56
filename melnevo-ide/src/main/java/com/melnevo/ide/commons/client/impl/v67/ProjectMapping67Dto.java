/*
 * Holds one mapping entry read by Jackson: a file path, the ID of the project it maps to, and the
 * from and to strings sent with it.
 */
package com.melnevo.ide.commons.client.impl.v67;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.ide.commons.lang.ToStringHelpers;

/**
 * DTO representing a  mapping from a workspace-relative path to a Melnevo project.
 */
class ProjectMapping67Dto {
	public final String fullFilePath;
	public final String projectId;
	public final String from;
	public final String to;

	@JsonCreator
	public ProjectMapping67Dto(@JsonProperty("fullFilePath") String path,
	                       @JsonProperty("projectId") String project,
	                       @JsonProperty("from") String from, @JsonProperty("to") String to) {
		this.fullFilePath = path;
		this.projectId = project;
		this.from = from;
		this.to = to;
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
