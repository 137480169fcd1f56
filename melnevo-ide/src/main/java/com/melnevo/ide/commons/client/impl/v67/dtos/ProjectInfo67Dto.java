package com.melnevo.ide.commons.client.impl.v67.dtos;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Version 6.7 DTO for project data. Do not use beyond the scope of the DTOs to
 * protect backwards compatibility
 */
public record ProjectInfo67Dto(
		@JsonProperty(NAME_PROPERTY) String name,
		@JsonProperty(ID_PROPERTY) String id) {

	/**
	 * JSON keys for the project; a mismatch leaves the matching component unset.
	 */
	private static final String NAME_PROPERTY = "name";
	private static final String ID_PROPERTY = "id";

}
