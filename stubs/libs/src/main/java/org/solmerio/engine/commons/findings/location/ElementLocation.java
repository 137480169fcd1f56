// Stand-in for the maker's library class org.solmerio.engine.commons.findings.location.ElementLocation (not served by
// any registry): only the members this project calls.
package org.solmerio.engine.commons.findings.location;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Location of a finding: a whole file (this class) or a text region in it ({@link TextRegionLocation}). As JSON,
 * {@code {"uniformPath": …}} plus {@code rawStartLine}/{@code rawEndLine} for a text region.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE,
		isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class ElementLocation {

	/** JSON name of the path. */
	protected static final String UNIFORM_PATH_PROPERTY = "uniformPath";

	/** JSON name of the first line. */
	protected static final String RAW_START_LINE_PROPERTY = "rawStartLine";

	/** JSON name of the last line. */
	protected static final String RAW_END_LINE_PROPERTY = "rawEndLine";

	/** Uniform path of the file. */
	@JsonProperty(UNIFORM_PATH_PROPERTY)
	private final String uniformPath;

	/** Creates a location covering the whole file. */
	public ElementLocation(String uniformPath) {
		this.uniformPath = Objects.requireNonNull(uniformPath, UNIFORM_PATH_PROPERTY);
	}

	/**
	 * Reads a location from JSON: a {@link TextRegionLocation} if both lines are given, otherwise a whole-file
	 * location.
	 */
	@JsonCreator
	public static ElementLocation create(@JsonProperty(UNIFORM_PATH_PROPERTY) String uniformPath,
			@JsonProperty(RAW_START_LINE_PROPERTY) @Nullable Integer rawStartLine,
			@JsonProperty(RAW_END_LINE_PROPERTY) @Nullable Integer rawEndLine) {
		if (rawStartLine != null && rawEndLine != null) {
			return new TextRegionLocation(uniformPath, rawStartLine, rawEndLine);
		}
		return new ElementLocation(uniformPath);
	}

	/** Returns the uniform path of the file. */
	public String getUniformPath() {
		return uniformPath;
	}

	@Override
	public boolean equals(Object other) {
		return other != null && other.getClass() == getClass()
				&& uniformPath.equals(((ElementLocation) other).uniformPath);
	}

	@Override
	public int hashCode() {
		return uniformPath.hashCode();
	}

	@Override
	public String toString() {
		return uniformPath;
	}
}
