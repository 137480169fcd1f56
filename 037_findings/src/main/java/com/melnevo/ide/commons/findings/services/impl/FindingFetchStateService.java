/*
 * Records the last fetch state of each resource in a concurrent map and sends every change to two
 * audiences: first to the listeners for all resources through the inherited notifyListeners, then
 * to the listeners registered for that one resource. Each setter writes the map before it notifies
 * anyone, so a listener that calls getFindingState inside its callback already sees the new state.
 * A resource that no setter has touched reports NOT_YET_FETCHED.
 */
package com.melnevo.ide.commons.findings.services.impl;

import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.findings.FindingFetchError;
import com.melnevo.ide.commons.findings.FindingFetchState;
import com.melnevo.ide.commons.findings.services.IFindingFetchStateService;
import com.melnevo.ide.commons.findings.services.IFindingsListener;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.util.EventListenableBase;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Keeps track of the fetch state of findings per resource and notifies global and resource-specific listeners about
 * state changes.
 */
public class FindingFetchStateService extends EventListenableBase<IFindingsListener>
		implements IFindingFetchStateService {
	private final Map<ResourceReference, FindingFetchState> stateMap = Maps.newConcurrentMap();
	/**
	 * The per-resource listeners are held in a list multimap in insertion order, so they are
	 * called in the order they were added. A listener added twice for the same resource is also
	 * called twice.
	 */
	private final Multimap<ResourceReference, IFindingsListener> resourceSpecificFindingsListeners = Multimaps.synchronizedMultimap(
			LinkedListMultimap.create());

	@Override
	public void setFindingsFetchPending(ResourceReference resource) {
		stateMap.put(resource, FindingFetchState.PENDING);
		notifyListeners(listener -> listener.onFindingsFetchStarted(resource));
		notifyListeners(resource, listener -> listener.onFindingsFetchStarted(resource));
	}

	@Override
	public void setFindingsFetchSuccessful(ResourceReference resource, List<Finding> findings) {
		stateMap.put(resource, FindingFetchState.SUCCESS);
		notifyListeners(listener -> listener.onFindingsFetchSucceeded(resource, findings));
		notifyListeners(resource, listener -> listener.onFindingsFetchSucceeded(resource, findings));
	}

	@Override
	public void setFindingsFetchFailure(ResourceReference resource, FindingFetchError error, String errorMessage) {
		stateMap.put(resource, FindingFetchState.ERROR);
		notifyListeners(listener -> listener.onFindingsFetchFailed(resource, error, errorMessage));
		notifyListeners(resource, listener -> listener.onFindingsFetchFailed(resource, error, errorMessage));
	}

	@Override
	public void setFindingsFetchOutdated(ResourceReference resource) {
		stateMap.put(resource, FindingFetchState.OUTDATED);
		notifyListeners(listener -> listener.onFindingsFetchOutdated(resource));
		notifyListeners(resource, listener -> listener.onFindingsFetchOutdated(resource));
	}

	/**
	 * Marks every resource in the map as outdated, except those whose fetch is still pending, so
	 * that a running fetch keeps its state. Resources that were never fetched are not in the map
	 * and stay NOT_YET_FETCHED. Each resource that is marked also fires the outdated callbacks for
	 * both audiences.
	 */
	@Override
	public void setAllFindingsFetchOutdated() {
		synchronized (stateMap) {
			for (ResourceReference resource : stateMap.keySet()) {
				if (getFindingState(resource) == FindingFetchState.PENDING) {
					continue;
				}
				setFindingsFetchOutdated(resource);
			}
		}
	}

	@Override
	public FindingFetchState getFindingState(ResourceReference resource) {
		// A missing key means that no setter has run for this resource yet.
		return stateMap.getOrDefault(resource, FindingFetchState.NOT_YET_FETCHED);
	}

	@Override
	public void addListener(ResourceReference resource, IFindingsListener listener) {
		// The multimap's own lock is held so that looking up the view collection and changing it
		// happen as one step.
		synchronized (resourceSpecificFindingsListeners) {
			resourceSpecificFindingsListeners.get(resource).add(listener);
		}
	}

	@Override
	public void removeListener(ResourceReference resource, IFindingsListener listener) {
		synchronized (resourceSpecificFindingsListeners) {
			// For a resource with no listeners, get returns an empty view, so removing a listener
			// that was never registered does nothing.
			resourceSpecificFindingsListeners.get(resource).remove(listener);
		}
	}

	private void notifyListeners(ResourceReference resource, Consumer<IFindingsListener> consumer) {
		synchronized (resourceSpecificFindingsListeners) {
			// The callbacks run while the lock is held, so another thread that adds or removes
			// per-resource listeners waits until this notification has finished.
			resourceSpecificFindingsListeners.get(resource).forEach(consumer);
		}
	}
}
