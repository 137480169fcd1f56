package com.melnevo.ide.commons.ti;

import java.util.Objects;

/**
 * A test case selected by the Melnevo server for a change.
 *
 * @param uniformPath the uniform path of the test case on the Melnevo server
 */
public record IdeImpactedTestCase(String uniformPath) {

	/** Creates a test case from its uniform path. */
	public IdeImpactedTestCase {
		Objects.requireNonNull(uniformPath);
	}
}
