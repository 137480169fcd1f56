package com.melnevo.ide.commons.client.impl.v67;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.ide.commons.lang.ToStringHelpers;

/**
 * Information about a Melnevo project.
 */
class ProjectInfo67Dto {

	/**
	 * JSON "id" maps to the field id. Neither value is null-checked, so absent properties become
	 * null.
	 */
	private static final String NAME_PROPERTY = "name";
	private static final String PUBLIC_ID_PROPERTY = "id";

	/** The project name. */
	public final @JsonProperty(NAME_PROPERTY) String name;

	/** The project ID. */
	public final @JsonProperty(PUBLIC_ID_PROPERTY) String id;

	/** Creates an information object for a Melnevo project. */
	@JsonCreator
	public ProjectInfo67Dto(@JsonProperty(NAME_PROPERTY) String name, @JsonProperty(PUBLIC_ID_PROPERTY) String id) {
		this.name = name;
		this.id = id;
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}

}
