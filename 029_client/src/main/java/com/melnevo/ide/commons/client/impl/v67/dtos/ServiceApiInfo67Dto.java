/*
 * Holds the highest and lowest API version a service reports, each bound by Jackson from its JSON
 * property.
 */
package com.melnevo.ide.commons.client.impl.v67.dtos;

import com.fasterxml.jackson.annotation.JsonProperty;

/** Contains information about the API versions supported by a service. */
public record ServiceApiInfo67Dto(
		@JsonProperty(MAX_API_VERSION_PROPERTY) MelnevoVersion67Dto maxApiVersion,
		@JsonProperty(MIN_API_VERSION_PROPERTY) MelnevoVersion67Dto minApiVersion) {

	/**
	 * The explicit accessors carry the same property names as the components, so reading and
	 * writing use one JSON key per version.
	 */
	@JsonProperty(MAX_API_VERSION_PROPERTY)
	public MelnevoVersion67Dto maxApiVersion() {
		return maxApiVersion;
	}
	private static final String MAX_API_VERSION_PROPERTY = "maxApiVersion";
	private static final String MIN_API_VERSION_PROPERTY = "minApiVersion";

	@JsonProperty(MIN_API_VERSION_PROPERTY)
	public MelnevoVersion67Dto minApiVersion() {
		return minApiVersion;
	}
}
