package com.melnevo.ide.commons.client.impl.v67;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.ide.commons.lang.ToStringHelpers;

/**
 * Domain object representing Melnevo's IDE API version range.
 */
public final class ServiceApiInfo67Dto {

	/**
	 * These are the JSON keys of the response. Note that the constructor takes max before min.
	 */
	private static final String MAX_API_VERSION_PROPERTY = "maxApiVersion";
	private static final String MIN_API_VERSION_PROPERTY = "minApiVersion";

	/** The newest supported API version. */
	public final @JsonProperty(MAX_API_VERSION_PROPERTY) MelnevoVersion67Dto maxApiVersion;

	/** The oldest supported API version. */
	public final @JsonProperty(MIN_API_VERSION_PROPERTY) MelnevoVersion67Dto minApiVersion;

	/** Creates a range of supported API versions. */
	@JsonCreator
	public ServiceApiInfo67Dto(@JsonProperty(MAX_API_VERSION_PROPERTY) MelnevoVersion67Dto maxApiVersion,
			@JsonProperty(MIN_API_VERSION_PROPERTY) MelnevoVersion67Dto minApiVersion) {
		// The range is taken as received. Nothing checks that minApiVersion is not above
		// maxApiVersion, or that either is present.
		this.maxApiVersion = maxApiVersion;
		this.minApiVersion = minApiVersion;
	}

    @Override
    public String toString() {
        return ToStringHelpers.toReflectiveStringHelper(this).toString();
    }
}
