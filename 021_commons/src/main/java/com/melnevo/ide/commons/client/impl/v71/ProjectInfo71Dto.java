package com.melnevo.ide.commons.client.impl.v71;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/** Project information as returned by the projects service. */
/* package */ class ProjectInfo71Dto {

	/**
	 * Shared by the field annotations and the creator parameters so the JSON keys stay identical
	 * in both places.
	 */
	private static final String NAME_PROPERTY = "name";
	private static final String PUBLIC_IDS_PROPERTY = "publicIds";

	/** The name of the project. */
	@JsonProperty(NAME_PROPERTY)
	public final String name;

	/** The public ids of the project. */
	@JsonProperty(PUBLIC_IDS_PROPERTY)
	public final List<String> publicIds;

	/**
	 * Jackson builds the object through this constructor, which keeps the fields final. A key
	 * missing from the JSON arrives as null.
	 */
	@JsonCreator
	public ProjectInfo71Dto(@JsonProperty(NAME_PROPERTY) String name,
			@JsonProperty(PUBLIC_IDS_PROPERTY) List<String> publicIds) {
		this.name = name;
		this.publicIds = publicIds;
	}
}
