package com.melnevo.ide.commons.findings.services;

import com.melnevo.ide.commons.findings.FindingsFetchFailure;
import com.melnevo.ide.commons.findings.FindingsFetchSuccess;
import com.melnevo.ide.commons.model.ResourceReference;

import java.util.EventListener;

/**
 * Listener for the fetching of findings of a resource.
 */
public interface IFindingsListener extends EventListener {

	/** Triggered whenever fetching the findings of the given resource is started. */
	default void onFindingsFetchStarted(ResourceReference fetchResource) {
		// no-op default implementation
	}

	/** Triggered whenever fetching the findings of the given resource completed successfully. */
	default void onFindingsFetchSucceeded(ResourceReference fetchResource, FindingsFetchSuccess fetchResult) {
		// no-op default implementation
	}

	/** Triggered whenever fetching the findings of the given resource failed. */
	default void onFindingsFetchFailed(ResourceReference fetchResource, FindingsFetchFailure fetchResult) {
		// no-op default implementation
	}
}
