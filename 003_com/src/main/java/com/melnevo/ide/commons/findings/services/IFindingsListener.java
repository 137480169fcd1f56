package com.melnevo.ide.commons.findings.services;

import com.melnevo.ide.commons.findings.EFindingFetchError;
import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.model.ResourceReference;

import java.util.EventListener;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Listener for {@link Finding}s fetching.
 */
public interface IFindingsListener extends EventListener {

	/** Triggered whenever a {@link com.melnevo.ide.commons.findings.FetchFindingsTask} is started. */
	default void onFindingsFetchStarted(ResourceReference fetchResource) {
		// no-op default implementation
	}

	/**
	 * Triggered whenever a {@link com.melnevo.ide.commons.findings.FetchFindingsTask} completed successfully.
	 */
	default void onFindingsFetchSucceeded(ResourceReference fetchResource, List<Finding> findings) {
		// no-op default implementation
	}

	/**
	 * Triggered whenever a {@link com.melnevo.ide.commons.findings.FetchFindingsTask} failed with an error.
	 */
	default void onFindingsFetchFailed(ResourceReference fetchResource, EFindingFetchError error,
			@Nullable String message) {
		// no-op default implementation
	}

	/** Triggered whenever the fetched findings of a resource are considered outdated. */
	default void onFindingsFetchOutdated(ResourceReference resource) {
		// no-op default implementation
	}
}
