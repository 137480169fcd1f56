package com.melnevo.ide.commons.findings.tasks.fetcher;

/** Fetches the findings of a set of resources and reports them to the findings fetch state. */
public interface IFindingsFetcher {

	/**
	 * Fetches the findings.
	 *
	 * @throws IllegalArgumentException if there is nothing to fetch
	 */
	void fetchFindings() throws IllegalArgumentException;
}
