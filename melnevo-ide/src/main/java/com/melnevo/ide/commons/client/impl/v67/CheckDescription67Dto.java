/*
 * Carries the name and description text of a check, read by Jackson from the name and description
 * JSON properties, and rejects either one being null.
 */
package com.melnevo.ide.commons.client.impl.v67;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.ide.commons.lang.ToStringHelpers;

import java.util.Objects;

/**
 * Describes metadata for a check (name, description text).
 */
class CheckDescription67Dto {

	private static final String CHECK_NAME_PROPERTY = "name";
    private static final String DESCRIPTION_PROPERTY = "description";

    public final @JsonProperty(CHECK_NAME_PROPERTY) String checkName;
    public final @JsonProperty(DESCRIPTION_PROPERTY) String description;

    /** Creates a pair of check name and description. */
    @JsonCreator
    public CheckDescription67Dto(@JsonProperty(CHECK_NAME_PROPERTY) String checkName,
                             @JsonProperty(DESCRIPTION_PROPERTY) String description) {
        // Objects.requireNonNull throws a NullPointerException on null, so a response lacking
        // either field fails while being read instead of giving an object with a missing name or
        // text.
        this.checkName = Objects.requireNonNull(checkName);
        this.description = Objects.requireNonNull(description);
    }

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
