/*
 * Holds one project's name and list of public ids, bound from the JSON fields "name" and
 * "publicIds".
 */
package com.melnevo.ide.commons.client.impl.v71;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public record ProjectInfo71Dto(@JsonProperty("name") String name, @JsonProperty("publicIds") List<String> publicIds) {
}
