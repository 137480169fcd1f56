package com.melnevo.ide.commons.client.impl.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

/** Rule how to map a file path to a Melnevo project and its uniform path. */
public record ProjectMapping57Dto(@JsonProperty("fullFilePath") String fullFilePath,
                                  @JsonProperty("projectId") String project, @JsonProperty("from") String from,
                                  @JsonProperty("to") String to) {

    /** A cut prefix of a full absolute file path that matches this mapping. */
    @JsonProperty("fullFilePath")
    @Override
    public String fullFilePath() {
        return fullFilePath;
    }

    /** The ID of the Melnevo project to which the file path is mapped. May also be a pseudo ID. */
    @JsonProperty("projectId")
    @Override
    public String project() {
        // The component is named project but the JSON key is projectId. Keep the annotation when
        // renaming.
        return project;
    }

    /**
     * The part of the full file path that is cut off (may also be empty). {@link #from} and {@link #to} will only cut
     * the same amount of characters.
     */
    @JsonProperty("from")
    @Override
    public String from() {
        // An empty string is a valid value here and must not be treated as missing. The same holds
        // for to.
        return from;
    }

    /**
     * The part that is added as a new prefix (may also be empty). {@link #from} and {@link #to} will only cut the same
     * amount of characters.
     */
    @JsonProperty("to")
    @Override
    public String to() {
        return to;
    }
}
