package com.melnevo.ide.commons.findings;

/** The cause of a {@link FindingsFetchFailure}. */
public enum EFindingFetchFailureCause {

	/** The Melnevo server could not be reached or did not answer as expected. */
	NETWORK,

	/** The resource could not be mapped to a resource on a Melnevo server. */
	MAPPING,

	/** The Melnevo server answered with an error. */
	API,

	/** Fetching the findings was canceled. */
	CANCELED
}
