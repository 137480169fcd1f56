package com.melnevo.ide.commons.findings;

/**
 * Reason handed to listeners and the state service when a finding fetch fails.
 */
public enum FindingFetchError {
	/** The fetch task was cancelled. */
	CANCELED,
	/** A network error occurred. If this happens, there is a general connection issue with the server. */
	NETWORK,
	/** An error occurred while calling an Melnevo HTTP API. */
	API
}
