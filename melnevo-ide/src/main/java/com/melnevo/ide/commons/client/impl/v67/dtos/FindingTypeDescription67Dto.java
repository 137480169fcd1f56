/*
 * Holds the name and description of a finding check type, as bound by Jackson.
 */
package com.melnevo.ide.commons.client.impl.v67.dtos;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Description of a finding check type.
 */
public record FindingTypeDescription67Dto(
		@JsonProperty(CHECK_NAME_PROPERTY) String checkName,
		@JsonProperty(DESCRIPTION_PROPERTY) String description) {

	/**
	 * The checkName component is read from and written to the JSON key "name", not "checkName".
	 */
	private static final String CHECK_NAME_PROPERTY = "name";
	private static final String DESCRIPTION_PROPERTY = "description";

}
