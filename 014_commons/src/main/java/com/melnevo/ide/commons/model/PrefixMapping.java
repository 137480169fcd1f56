package com.melnevo.ide.commons.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.CharMatcher;
import com.google.common.base.Strings;
import com.melnevo.commons.lang.ToStringHelpers;

import jakarta.xml.bind.annotation.XmlElement;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.shared.XmlSerializationUtils;
import org.solmerio.engine.service.shared.data.ProjectMapping;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * An application of a {@link org.solmerio.engine.service.shared.data.ProjectMapping} which replaces a {@link
 * #localPrefix} with a {@link #melnevoPrefix} for an ID project.
 * <p>
 * This is the XML serialized version of PrefixMapping in the {@link org.solmerio.engine.client}, extended to fit the JSON
 * format
 */
@SuppressWarnings("deprecation")
public final class PrefixMapping {

	/**
	 * A {@link PrefixMapping} that doesn't do anything. Used as a default value where the user hasn't configured an
	 * actual prefix mapping. {@link AdvancedLocalFileMapping#getMelnevoPrefix()} will still return a proper value.
	 */
	public static final PrefixMapping EMPTY_PREFIX_MAPPING = new PrefixMapping("", "", "");

	/**
	 * Fields are not final because setLegacyMapping overwrites all three after the object is
	 * created.
	 */
	private String projectId;

	private String localPrefix;

	private String melnevoPrefix;

	/** Creates a project mapping specifying the values explicitly */
	public PrefixMapping(String localPrefix, String melnevoPrefix) {
		// This constructor trims surrounding whitespace and always uses an empty project ID; the
		// JSON constructor below stores values exactly as given.
		this.localPrefix = localPrefix.trim();
		this.melnevoPrefix = melnevoPrefix.trim();
		this.projectId = "";
	}

	@JsonCreator
	public PrefixMapping(
			@JsonProperty("localPrefix") String localPrefix,
			@JsonProperty("melnevoPrefix") String melnevoPrefix,
			@JsonProperty("projectId") String projectId
	) {
		this.localPrefix = localPrefix;
		this.melnevoPrefix = melnevoPrefix;
		this.projectId = projectId;
	}

	/** Creates a new mapping from a simple {@link ProjectMapping} */
	public PrefixMapping(ProjectMapping mapping) {
		// Trailing slashes are stripped, e.g. "src/main/" becomes "src/main", so the prefix test
		// in makeUniformPath leaves a leading "/" on the remainder.
		localPrefix = CharMatcher.is('/').trimTrailingFrom(mapping.from);
		melnevoPrefix = CharMatcher.is('/').trimTrailingFrom(mapping.to);
		projectId = mapping.projectId;
	}

	/**
	 * Sets values in this class using another class. This is needed to parse legacy Melnevo server configuration
	 * files.
	 */
	@XmlElement(name = "a")
	public void setLegacyMapping(PrefixMapping legacyMapping) {
		this.localPrefix = legacyMapping.localPrefix;
		this.melnevoPrefix = legacyMapping.melnevoPrefix;
		this.projectId = legacyMapping.projectId;
	}

	/**
	 * @deprecated The project ID is not set under all circumstances. If no project ID is needed, this is not
	 * required, and if a project ID is needed, other functions based on the project ID already exist, like {@link
	 * IIDEProjectSettingsService#getMelnevoProjectMappings(IIDEProject)}.
	 */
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

	/** Transforms the local path to a melnevo path */
	public UniformPath makeUniformPath(String relativePath) {
		String commonPath = relativePath;
		// One leading slash is dropped so "/src/A.java" and "src/A.java" match the same local
		// prefix.
		if (commonPath.startsWith("/")) {
			commonPath = commonPath.substring("/".length());
		}

		// This is a plain string prefix test, not per path segment; a path that does not start
		// with the prefix is kept whole. For "src/main/Foo.java" with prefix "src/main" the
		// remainder is "/Foo.java".
		if (commonPath.startsWith(localPrefix)) {
			commonPath = commonPath.substring(localPrefix.length());
		}
		// Without a melnevo prefix the remainder is only separator-normalized; otherwise it is
		// joined onto the melnevo prefix.
		if (Strings.isNullOrEmpty(melnevoPrefix)) {
			return UniformPathCompatibilityUtil.convert(UniformPathUtils.normalizeAllSeparators(commonPath));
		}
		return UniformPathCompatibilityUtil.convert(UniformPathUtils.concatenate(melnevoPrefix, commonPath));
	}

	/** Serializes project mappings to (maybe legacy) XML format */
	public static String serialize(List<PrefixMapping> mappings) {
		return XmlSerializationUtils.serializeToXML(mappings);
	}

	/** De-serializes project mappings in (maybe legacy) XML format */
	public static List<PrefixMapping> deserialize(String inputXml) throws IOException {
		// The legacy wrapper format is tried first; if it yields no list, the same input is parsed
		// a second time as a plain list.
		LegacyPrefixMappingWrapper legacyMapping = XmlSerializationUtils
				.deserializeFromXML(inputXml, LegacyPrefixMappingWrapper.class);
		if (legacyMapping.mappings != null) {
			return legacyMapping.mappings;
		}
		return XmlSerializationUtils.deserializeFromXML(inputXml, JsonUtils.getJavaListType(PrefixMapping.class));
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
		// All three fields take part, matching hashCode.
		return Objects.equals(localPrefix, that.localPrefix)
				&& Objects.equals(projectId, that.projectId)
				&& Objects.equals(melnevoPrefix, that.melnevoPrefix);
	}

	@Override
	public int hashCode() {
		return Objects.hash(localPrefix, projectId, melnevoPrefix);
	}

	/** need this because XML does not allow top level lists */
	private static class LegacyPrefixMappingWrapper {

		@XmlElement(name = "a")
		private List<PrefixMapping> mappings;

	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this)
				.toString();
	}
}
