package com.melnevo.ide.commons.findings.services;

import com.melnevo.ide.commons.findings.FindingFetchResult;
import com.melnevo.ide.commons.findings.FindingsFetchFailure;
import com.melnevo.ide.commons.findings.FindingsFetchSuccess;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.plugin.IPluginService;
import com.melnevo.ide.commons.util.IEventListenable;

import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Service that provides information about the progress of the finding fetches.
 * <p>
 * Also, it provides a listener interface to be notified about these changes.
 */
public interface IFindingFetchStateService extends IPluginService, IEventListenable<IFindingsListener> {

	/** Marks the fetch of the findings of the given resource as pending. The last result is kept. */
	void setFindingsFetchPending(ResourceReference resource);

	/** Stores the successful result of a fetch and ends the pending state of the resource. */
	void setFindingsFetchSuccessful(ResourceReference resource, FindingsFetchSuccess success);

	/** Stores the failed result of a fetch and ends the pending state of the resource. */
	void setFindingsFetchFailed(ResourceReference resource, FindingsFetchFailure failure);

	/**
	 * Returns the last result of a fetch for the given resource; empty if the resource is null or its findings have
	 * not been fetched yet.
	 */
	Optional<FindingFetchResult> getResult(@Nullable ResourceReference resource);

	/** Returns whether a fetch for the given resource is running; false for a null resource. */
	boolean isPending(@Nullable ResourceReference resource);

	/**
	 * Sends the current state of the given resource to the given listener only: the last result (if any), then
	 * the start of a fetch if one is running.
	 */
	void resend(ResourceReference resource, IFindingsListener listener);

	/** Adds a listener that is only notified about the given resource. */
	void addListener(ResourceReference resource, IFindingsListener listener);

	/** Removes a listener added for the given resource. */
	void removeListener(ResourceReference resource, IFindingsListener listener);

	/**
	 * Registers a listener that hears about fetch state changes of every resource, kept apart from
	 * the per-resource registrations.
	 */
	@Override
	void addListener(IFindingsListener listener);

	/**
	 * Removes only a registration made through the overload without a resource; per-resource
	 * registrations stay in place.
	 */
	@Override
	void removeListener(IFindingsListener listener);
}
