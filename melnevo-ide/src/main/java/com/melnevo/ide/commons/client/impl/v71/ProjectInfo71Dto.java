/*
 * Holds one element of the 7.1 project list response, built by Jackson through the annotated
 * constructor from its name and publicIds properties; the client reads only publicIds.
 */
package com.melnevo.ide.commons.client.impl.v71;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/** Simple DTO to read the project info endpoint's result for project public IDs. */
public class ProjectInfo71Dto {

	/**
	 * The constants are shared by the field and constructor annotations, so serialization and
	 * deserialization use the same JSON names.
	 */
	private static final String NAME_PROPERTY = "name";
	private static final String PUBLIC_IDS_PROPERTY = "publicIds";

	@JsonProperty(NAME_PROPERTY)
	public final String name;

	@JsonProperty(PUBLIC_IDS_PROPERTY)
	public final List<String> publicIds;

	@JsonCreator
	public ProjectInfo71Dto(@JsonProperty(NAME_PROPERTY) String name,
			@JsonProperty(PUBLIC_IDS_PROPERTY) List<String> publicIds) {
		this.name = name;
		this.publicIds = publicIds;
	}
}
