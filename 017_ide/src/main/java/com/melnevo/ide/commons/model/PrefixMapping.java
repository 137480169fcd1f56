package com.melnevo.ide.commons.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.google.common.base.CharMatcher;
import com.melnevo.ide.commons.lang.IdeToStringHelpers;
import com.melnevo.ide.commons.util.XmlUtils;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

/**
 * Base class for local to global path mappings used for saving in IDE plugins.
 */
public final class PrefixMapping {

	/** A mapping with empty prefixes and an empty project ID. */
	public static final PrefixMapping EMPTY_PREFIX_MAPPING = new PrefixMapping("", "", "");

	/** The ID of the individual source project in Melnevo. */
	private String projectId;

	/** The path in the local repository to map. */
	private String localPrefix;

	/** The prefix of the project in Melnevo to map to. */
	private String melnevoPrefix;

	/** Creates a prefix mapping. */
	public PrefixMapping(String localPrefix, String melnevoPrefix) {
		this.localPrefix = localPrefix.trim();
		this.melnevoPrefix = melnevoPrefix.trim();
		projectId = "";
	}

	/** Creates a prefix mapping with a project ID. Used by Jackson. */
	@JsonCreator
	public PrefixMapping(
			@JsonProperty("localPrefix")
					String localPrefix,
			@JsonProperty("melnevoPrefix")
					String melnevoPrefix,
			@JsonProperty("projectId")
					String projectId) {
		this.localPrefix = localPrefix;
		this.melnevoPrefix = melnevoPrefix;
		this.projectId = projectId;
	}

	/** Creates a mapping from a legacy trace preferences mapping. */
	@SuppressWarnings("deprecation")
	public PrefixMapping(ProjectMapping mapping) {
		localPrefix = CharMatcher.is('/').trimTrailingFrom(mapping.from);
		melnevoPrefix = CharMatcher.is('/').trimTrailingFrom(mapping.to);
		projectId = mapping.projectId;
	}

	/** Reads a mapping stored under the legacy 'a' property. */
	@JsonProperty("a")
	@SuppressWarnings("unused")
	public void setLegacyMapping(PrefixMapping legacyMapping) {
		localPrefix = legacyMapping.localPrefix;
		melnevoPrefix = legacyMapping.melnevoPrefix;
		projectId = legacyMapping.projectId;
	}

	@Deprecated
	public String getProjectId() {
		return projectId;
	}

	public String getLocalPrefix() {
		return localPrefix;
	}

	public String getMelnevoPrefix() {
		return melnevoPrefix;
	}

	/**
	 * Serializes the given path mapping to a string.
	 */
	public static String serialize(List<PrefixMapping> mappings) {
		try {
			return XmlUtils.serializeToXML(mappings);
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** Deserializes a string into a prefix mappings object. */
	public static List<PrefixMapping> deserialize(String inputXml) throws IOException {
		LegacyPrefixMappingWrapper legacyMapping = XmlUtils.deserializeFromXML(inputXml,
				LegacyPrefixMappingWrapper.class);
		if (legacyMapping.mappings != null) {
			return legacyMapping.mappings;
		}
		return XmlUtils.deserializeFromXML(inputXml,
				TypeFactory.defaultInstance()
						.constructCollectionType(List.class, PrefixMapping.class));
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (other == null) {
			return false;
		}
		if (getClass() != other.getClass()) {
			return false;
		}
		PrefixMapping that = (PrefixMapping) other;
		return Objects.equals(localPrefix, that.localPrefix) &&
				Objects.equals(projectId, that.projectId) &&
				Objects.equals(melnevoPrefix, that.melnevoPrefix);
	}

	@Override
	public int hashCode() {
		return Objects.hash(localPrefix, projectId, melnevoPrefix);
	}

	@Override
	public String toString() {
		return IdeToStringHelpers.toReflectiveStringHelper(this)
				.toString();
	}

	/**
	 * This wrapper is used for reading old preferences from the 'a' attribute.
	 */
	private static class LegacyPrefixMappingWrapper {

		/**
		 * The set of mappings.
		 */
		@JsonProperty("a")
		private List<PrefixMapping> mappings;
	}
}
