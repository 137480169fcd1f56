package com.melnevo.ide.commons.findings.services;

import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.findings.FindingFetchError;
import com.melnevo.ide.commons.model.ResourceReference;

import java.util.EventListener;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Listener for finding fetches.
 *
 * @see IFindingFetchStateService
 */
public interface IFindingsListener extends EventListener {

	/** Event when the finding fetching for a specific resource has started. */
	void onFindingsFetchStarted(ResourceReference localResource);

	/** Event when the finding fetching for a specific resource was successful. */
	void onFindingsFetchSucceeded(ResourceReference localResource, List<Finding> findings);

	/**
	 * Event when the finding fetching for a specific resource had an error. Optionally, it contains an error message
	 * string to display to the user.
	 */
	void onFindingsFetchFailed(ResourceReference localResource, FindingFetchError error, @Nullable String errorMessage);

	/** Event when the finding fetching for a specific resource has become outdated. */
	void onFindingsFetchOutdated(ResourceReference localResource);
}
