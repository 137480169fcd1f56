package com.melnevo.ide.commons.client.impl.v67.dtos;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Version 6.7 DTO for project mapping data. Do not use beyond the scope of the
 * DTOs to protect backwards compatibility
 */
public record ProjectMapping67Dto(
		@JsonProperty(FULL_FILE_PATH_PROPERTY) String fullFilePath,
		@JsonProperty(SUB_PROJECT_PROPERTY) String project,
		@JsonProperty(FROM_PROPERTY) String from,
		@JsonProperty(TO_PROPERTY) String to) {

	private static final String FULL_FILE_PATH_PROPERTY = "fullFilePath";
	/**
	 * The component is named project, but it is read from the key "projectId"; keep the key when
	 * renaming the component.
	 */
	private static final String SUB_PROJECT_PROPERTY = "projectId";
	private static final String FROM_PROPERTY = "from";
	private static final String TO_PROPERTY = "to";

}
