package com.melnevo.ide.commons.findings.ui;

/** Lifecycle state of a single findings fetch in progress, succeeded, or failed. */
public enum EFetchState {

	/**
	 * Used both for a fresh node without data and for kept data being refetched.
	 */
	IN_PROGRESS,
	SUCCEEDED,
	FAILED
}
