/*
 * An immutable record that gives the file and line range of one sibling finding, both as a local
 * resource and as its Melnevo counterpart. The Jackson annotations tie each JSON property name to
 * a record component, so JSON reading and writing use the same names.
 */
package com.melnevo.ide.commons.findings;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.model.ResourceReference;

/**
 * Location of a sibling finding of an {@link IdeFinding}.
 *
 * @param lineRange The line range to be highlighted in the resource.
 */
public record IdeSiblingLocation(ResourceReference localResource, RemoteResourceReference remoteResource,
								 IdeLineRange lineRange) {

	/**
	 * Jackson builds instances through this constructor; it accepts the values as given, including
	 * null.
	 */
	@JsonCreator
	public IdeSiblingLocation(@JsonProperty("localResource") ResourceReference localResource,
							  @JsonProperty("remoteResource") RemoteResourceReference remoteResource,
							  @JsonProperty("lineRange") IdeLineRange lineRange) {
		this.localResource = localResource;
		this.remoteResource = remoteResource;
		this.lineRange = lineRange;
	}

	@JsonProperty("localResource")
	@Override
	public ResourceReference localResource() {
		return localResource;
	}

	@JsonProperty("remoteResource")
	@Override
	public RemoteResourceReference remoteResource() {
		return remoteResource;
	}

	@JsonProperty("lineRange")
	@Override
	public IdeLineRange lineRange() {
		return lineRange;
	}
}
