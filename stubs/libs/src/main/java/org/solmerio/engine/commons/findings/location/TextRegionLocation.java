// Stand-in for the maker's library class org.solmerio.engine.commons.findings.location.TextRegionLocation (not
// served by any registry): only the members this project calls.
package org.solmerio.engine.commons.findings.location;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/** A line range (1-based, inclusive) in a file. */
public class TextRegionLocation extends ElementLocation {

	/** First line. */
	@JsonProperty(RAW_START_LINE_PROPERTY)
	private final int rawStartLine;

	/** Last line. */
	@JsonProperty(RAW_END_LINE_PROPERTY)
	private final int rawEndLine;

	/** Creates a location. */
	@JsonCreator
	public TextRegionLocation(@JsonProperty(UNIFORM_PATH_PROPERTY) String uniformPath,
			@JsonProperty(RAW_START_LINE_PROPERTY) int rawStartLine,
			@JsonProperty(RAW_END_LINE_PROPERTY) int rawEndLine) {
		super(uniformPath);
		this.rawStartLine = rawStartLine;
		this.rawEndLine = rawEndLine;
	}

	@Override
	public boolean equals(Object other) {
		return super.equals(other) && rawStartLine == ((TextRegionLocation) other).rawStartLine
				&& rawEndLine == ((TextRegionLocation) other).rawEndLine;
	}

	@Override
	public int hashCode() {
		return Objects.hash(getUniformPath(), rawStartLine, rawEndLine);
	}

	@Override
	public String toString() {
		return getUniformPath() + ":" + rawStartLine + "-" + rawEndLine;
	}
}
