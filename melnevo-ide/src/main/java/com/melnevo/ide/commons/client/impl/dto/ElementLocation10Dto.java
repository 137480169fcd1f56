package com.melnevo.ide.commons.client.impl.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.ide.commons.findings.IdeLineRange;

/**
 * A location in the code.
 *
 */
public record ElementLocation10Dto(@JsonProperty("uniformPath") String uniformPath,
                                   @JsonProperty("rawStartLine") int rawStartLine,
                                   @JsonProperty("rawEndLine") int rawEndLine) {

    /** Converts the given {@link ElementLocation10Dto} to an {@link IdeLineRange}. */
    public static IdeLineRange convertToIdeLineRange(ElementLocation10Dto location) {
        // Both lines must be positive because they are one based. A zero or negative value on
        // either side gives an unspecified range. For example, 0 and 5 give unspecified, while 3
        // and 5 give lines 3 to 5.
        if (location.rawStartLine > 0 && location.rawEndLine > 0) {
            return IdeLineRange.specified(location.rawStartLine, location.rawEndLine);
        } else {
            return IdeLineRange.unspecified();
        }
    }

    /** Path to file (using slash as separator) relative to the repository. */
    @JsonProperty("uniformPath")
    @Override
    public String uniformPath() {
        return uniformPath;
    }

    /** The line number where the relevant code starts (inclusive, one based). */
    @JsonProperty("rawStartLine")
    @Override
    public int rawStartLine() {
        return rawStartLine;
    }

    /** The line number where the relevant code ends (inclusive, one based). */
    @JsonProperty("rawEndLine")
    @Override
    public int rawEndLine() {
        return rawEndLine;
    }
}
