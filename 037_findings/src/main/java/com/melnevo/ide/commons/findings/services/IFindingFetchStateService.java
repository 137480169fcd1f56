package com.melnevo.ide.commons.findings.services;

import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.findings.FindingFetchError;
import com.melnevo.ide.commons.findings.FindingFetchState;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.plugin.IPluginService;
import com.melnevo.ide.commons.util.IEventListenable;

import java.util.List;

/**
 * Service that provides information about the progress of the finding fetches.
 * <p>
 * Also, it provides a listener interface to be notified about these changes.
 */
public interface IFindingFetchStateService extends IPluginService, IEventListenable<IFindingsListener> {

	/** Sets the state of a finding fetch task to pending */
	void setFindingsFetchPending(ResourceReference resource);

	/** Sets the state of a finding fetch task to successful */
	void setFindingsFetchSuccessful(ResourceReference resource, List<Finding> findings);

	/** Sets the state of a finding fetch task to failure with an error description */
	void setFindingsFetchFailure(ResourceReference resource, FindingFetchError error, String errorMessage);

	/** Sets the state of a finding fetch task to outdated */
	void setFindingsFetchOutdated(ResourceReference resource);

	/** Sets the state of all finding fetch tasks to outdated */
	void setAllFindingsFetchOutdated();

	/** Returns the current state for a given finding fetch task. */
	FindingFetchState getFindingState(ResourceReference resource);

	/** Adds a Finding listener for a specific resource. */
	void addListener(ResourceReference resource, IFindingsListener listener);

	/** Removes a Finding listener for a specific resource. */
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
