package com.melnevo.ide.commons.client.impl.v71;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.melnevo.ide.commons.lang.ToStringHelpers;

import java.util.List;

/**
 * A member of the response from the {@code /projects} endpoint.<br>
 * 
 * Do not use without prior consideration. This class is for internal use only.
 */
@VisibleForTesting
public class ProjectInfo71Dto {

	/**
	 * The same constants name the JSON keys on the fields and on the constructor parameters, so
	 * renaming one here keeps serialization and deserialization on matching keys.
	 */
	private static final String NAME_PROPERTY = "name";
	private static final String PUBLIC_IDS_PROPERTY = "publicIds";

	/**
	 * The project's technical project ID.
	 */
	@JsonProperty(NAME_PROPERTY)
	public final String name;

	/**
	 * The project's public IDs given by the user and being valid to reference this project.
	 */
	@JsonProperty(PUBLIC_IDS_PROPERTY)
	public final List<String> publicIds;

	/**
	 * Jackson builds the object through this constructor because the fields are final; a key
	 * missing from the JSON leaves its parameter null.
	 */
	@JsonCreator
	public ProjectInfo71Dto(@JsonProperty(NAME_PROPERTY) String name,
			@JsonProperty(PUBLIC_IDS_PROPERTY) List<String> publicIds) {
		this.name = name;
		this.publicIds = publicIds;
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
