package com.melnevo.ide.commons.findings;

/** This enum contains the different states the {@link IFindingFetchStateService} can represent. */
public enum FindingFetchState {
	/** Findings were not fetched yet (e.g., after plugin start). */
	NOT_YET_FETCHED,
	/** The findings are currently being fetched. */
	PENDING,
	/** The findings were successfully fetched. */
	SUCCESS,
	/** An error occurred. */
	ERROR,
	/** The last finding fetch is outdated. */
	OUTDATED
}
