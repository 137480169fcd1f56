package com.melnevo.ide.commons.client.impl.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

/** Data about a specific finding type. */
public record FindingTypeDescription65Dto(@JsonProperty("name") String checkName,
                                          @JsonProperty("description") String description) {
    /** Name of the check, this is what shows up in the "origin" of the findings. */
    @JsonProperty("name")
    @Override
    public String checkName() {
        // The component is called checkName but the JSON key is "name". Keep the annotation when
        // renaming either one.
        return checkName;
    }

    /** Textual description of the check. */
    @JsonProperty("description")
    @Override
    public String description() {
        return description;
    }
}
