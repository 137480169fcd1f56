package com.melnevo.ide.commons.client.impl.v60;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.lang.ToStringHelpers;

/**
 * Representation of auto prefix mapping calculation results.
 */
public class ProjectMapping60Dto {

	/** Uniform file path within its Melnevo project. **/
	public final String fullFilePath;

	/** The associated Melnevo project. **/
	public final String projectId;

	/**
	 * The uniform path prefix.
	 */
	public final String from;

	/**
	 * The file system path part.
	 */
	public final String to;

	/**
	 * Jackson fills these from the response keys. The "projectId" key binds to the parameter named
	 * project through its annotation, so the parameter name itself has no effect.
	 */
	@JsonCreator
	public ProjectMapping60Dto(@JsonProperty("fullFilePath") String fullFilePath,
			@JsonProperty("projectId") String project, @JsonProperty("from") String from,
			@JsonProperty("to") String to) {
		this.fullFilePath = fullFilePath;
		this.projectId = project;
		this.from = from;
		this.to = to;
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
