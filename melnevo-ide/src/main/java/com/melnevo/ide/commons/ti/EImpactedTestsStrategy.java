package com.melnevo.ide.commons.ti;

/** How the Melnevo server selects the tests impacted by a change. */
public enum EImpactedTestsStrategy {

	/** {@link #COVERAGE} if the server has test-wise coverage, otherwise {@link #SIMILARITY}. */
	AUTO,

	/** Based on test-wise coverage previously uploaded to the Melnevo server. */
	COVERAGE,

	/** Based on source-code similarity; needs no recorded coverage. */
	SIMILARITY
}
