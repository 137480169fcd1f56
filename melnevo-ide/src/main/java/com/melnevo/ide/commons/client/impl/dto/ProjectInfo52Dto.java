package com.melnevo.ide.commons.client.impl.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

/** Information about a Melnevo project. */
public record ProjectInfo52Dto(@JsonProperty("name") String name, @JsonProperty("id") String id) {

    /** The name of the project. */
    @JsonProperty("name")
    @Override
    public String name() {
        return name;
    }

    /** The ID of the project. */
    @JsonProperty("id")
    @Override
    public String id() {
        // This type carries one id. ProjectInfo71Dto carries a list of public IDs instead.
        return id;
    }
}
