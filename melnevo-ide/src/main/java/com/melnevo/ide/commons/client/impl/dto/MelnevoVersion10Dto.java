/*
 * Carries a major, minor and patch version, bound to JSON keys with the same names.
 */
package com.melnevo.ide.commons.client.impl.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

public record MelnevoVersion10Dto(@JsonProperty int major, @JsonProperty int minor,
									@JsonProperty int patch) {
}
