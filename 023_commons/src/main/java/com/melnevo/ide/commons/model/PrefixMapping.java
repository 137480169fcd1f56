package com.melnevo.ide.commons.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.google.common.base.CharMatcher;
import com.melnevo.ide.commons.util.XmlUtils;
import com.melnevo.ide.commons.util.lang.IdeToStringHelpers;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

/**
 * Class representing additional project details for local/team mappings, like the corresponding Melnevo id.
 */
public final class PrefixMapping {
	/**
	 * The empty mapping.
	 */
	public static final PrefixMapping EMPTY_PREFIX_MAPPING = new PrefixMapping("", "", "");

	/**
	 * Not final because setLegacyMapping overwrites all three fields after Jackson has constructed
	 * the object.
	 */
	private String projectId;
	private String localPrefix;
	private String melnevoPrefix;

	/**
	 * The default constructor trims the path prefixes and sets a project ID with an empty string value.
	 * 
	 * @param localPrefix the local project prefix
	 * @param melnevoPrefix the remote Melnevo prefix
	 */
	public PrefixMapping(String localPrefix, String melnevoPrefix) {
		// Only this constructor trims whitespace. The JSON creator stores values as given, and the
		// ProjectMapping constructor strips only trailing slashes.
		this.localPrefix = localPrefix.trim();
		this.melnevoPrefix = melnevoPrefix.trim();
		this.projectId = "";
	}

	/**
	 * Constructor that supports deserialization of the {@link PrefixMapping} object, ensuring that any values for this
	 * object are mapped correctly to the different member variables.
	 * 
	 * @param localPrefix the local project prefix
	 * @param melnevoPrefix the remote Melnevo prefix
	 * @param projectId the Melnevo project's id
	 */
	@JsonCreator
	public PrefixMapping(@JsonProperty("localPrefix") String localPrefix,
			@JsonProperty("melnevoPrefix") String melnevoPrefix, @JsonProperty("projectId") String projectId) {
		// Stored as given, without trimming. Properties missing from the input arrive as null.
		this.localPrefix = localPrefix;
		this.melnevoPrefix = melnevoPrefix;
		this.projectId = projectId;
	}

	/**
	 * Creates a prefix mapping from the given project mapping.
	 */
	public PrefixMapping(ProjectMapping mapping) {
		// Ensure that prefixes do not have a trailing '/' that could lead to 'double //' in the resulting path
		this.localPrefix = CharMatcher.is('/').trimTrailingFrom(mapping.from);
		// All trailing slashes are removed, for example "src/main//" becomes "src/main". A prefix
		// of only "/" becomes "".
		this.melnevoPrefix = CharMatcher.is('/').trimTrailingFrom(mapping.to);
		this.projectId = mapping.projectId;
	}

	/**
	 * Loads a legacy project mapping if possible and ignores it if a new mapping (which doesn't wrap the list into an
	 * outer "a" tag) is available.
	 */
	@SuppressWarnings("unused")
	@JsonProperty("a")
	public void setLegacyMapping(PrefixMapping legacyMapping) {
		// Replaces whatever the creator set with the wrapped legacy values, including projectId.
		this.localPrefix = legacyMapping.localPrefix;
		this.melnevoPrefix = legacyMapping.melnevoPrefix;
		this.projectId = legacyMapping.projectId;
	}

	/**
	 * @return the Melnevo project's id.
	 */
	@Deprecated
	public String getProjectId() {
		return projectId;
	}

	/**
	 * @return the local project prefix of the configured Melnevo project.
	 */
	public String getLocalPrefix() {
		return localPrefix;
	}

	/**
	 * @return the remote Melnevo project prefix.
	 */
	public String getMelnevoPrefix() {
		return melnevoPrefix;
	}

	/**
	 * @return the given mappings serialized to XML
	 */
	public static String serialize(List<PrefixMapping> mappings) {
		try {
			return XmlUtils.serializeToXML(mappings);
		} catch (IOException e) {
			// Wraps the checked IOException, so callers only see an unchecked
			// IllegalArgumentException.
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Deserializes the {@link #serialize(List)}d mappings.
	 */
	public static List<PrefixMapping> deserialize(String inputXml) throws IOException {

		/*
		 * The legacy format wraps the list in an outer "a" tag. If no such list is found, the input is read as a plain
		 * list of mappings.
		 */
		LegacyPrefixMappingWrapper legacyMapping = XmlUtils.deserializeFromXML(inputXml,
				LegacyPrefixMappingWrapper.class);
		// A non-null list means the outer "a" tag was present. Otherwise the same input is parsed
		// a second time as a plain list.
		if (legacyMapping.mappings != null) {
			return legacyMapping.mappings;
		}
		return XmlUtils.deserializeFromXML(inputXml,
				TypeFactory.defaultInstance().constructCollectionType(List.class, PrefixMapping.class));
	}

	/**
	 * Helper which deserialized the path mapping from the old top level tag.
	 */
	private static class LegacyPrefixMappingWrapper {
		@SuppressWarnings("unused")
		@JsonProperty("a")
		private List<PrefixMapping> mappings;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (other == null || getClass() != other.getClass()) {
			return false;
		}
		PrefixMapping that = (PrefixMapping) other;
		// All three fields take part, so mappings that differ only in projectId are not equal.
		return Objects.equals(localPrefix, that.localPrefix) && Objects.equals(projectId, that.projectId)
				&& Objects.equals(melnevoPrefix, that.melnevoPrefix);
	}

	@Override
	public int hashCode() {
		return Objects.hash(localPrefix, projectId, melnevoPrefix);
	}

	@Override
	public String toString() {
		return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
	}

}
