package com.melnevo.ide.commons.client.impl.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/** Information about a Melnevo project. */
public record ProjectInfo71Dto(@JsonProperty("name") String name,
                               @JsonProperty("publicIds") List<String> publicIds) {

    /** The name of the project. */
    @JsonProperty("name")
    @Override
    public String name() {
        return name;
    }

    /** The public IDs of the project. */
    @JsonProperty("publicIds")
    @Override
    public List<String> publicIds() {
        // A project can have several public IDs. Under Jackson's defaults, a missing key gives
        // null rather than an empty list.
        return publicIds;
    }
}
