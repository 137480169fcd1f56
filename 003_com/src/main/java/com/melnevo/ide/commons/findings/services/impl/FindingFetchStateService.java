/*
 * Records the latest fetch state of each resource's findings (pending, success, failure or
 * outdated) and broadcasts every change twice: first to the global listeners of the base class,
 * then to the listeners registered for that one resource. States live in a concurrent map, and a
 * resource with no entry reads as not yet fetched. Resource-specific listeners sit in a
 * synchronized linked multimap. Adding, removing and notifying all hold its lock, so no listener
 * can be added or removed while that resource's listeners are being called.
 */
package com.melnevo.ide.commons.findings.services.impl;

import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.melnevo.ide.commons.findings.EFindingFetchError;
import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.findings.FindingFetchState;
import com.melnevo.ide.commons.findings.services.IFindingFetchStateService;
import com.melnevo.ide.commons.findings.services.IFindingsListener;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.util.EventListenableBase;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Default {@link IFindingFetchStateService} implementation.
 */
public class FindingFetchStateService extends EventListenableBase<IFindingsListener>
		implements IFindingFetchStateService {

	private static final Logger LOGGER = LogManager.getLogger(FindingFetchStateService.class);

	private final Map<ResourceReference, FindingFetchState> stateMap = Maps.newConcurrentMap();

	/**
	 * The linked multimap keeps each resource's listeners in registration order and allows the
	 * same listener more than once. Removing drops only one occurrence.
	 */
	private final Multimap<ResourceReference, IFindingsListener> resourceSpecificFindingsListeners = Multimaps.synchronizedMultimap(
			LinkedListMultimap.create());

	@Override
	public void setFindingsFetchPending(ResourceReference resource) {
		LOGGER.traceEntry(null, resource);
		LOGGER.debug("Findings are being fetched for {}", resource);
		// The state is stored before notifying, so a listener that calls getFindingState already
		// sees the new state.
		stateMap.put(resource, FindingFetchState.pending());
		notifyListeners(listener -> listener.onFindingsFetchStarted(resource));
		notifyListeners(resource, listener -> listener.onFindingsFetchStarted(resource));
		LOGGER.traceExit();
	}

	@Override
	public void setFindingsFetchSuccessful(ResourceReference resource, List<Finding> findings) {
		LOGGER.traceEntry(null, resource, findings);
		LOGGER.debug("Findings have been successfully fetched for {} ({} findings)", resource,
				findings.size());
		stateMap.put(resource, FindingFetchState.success());
		notifyListeners(listener -> listener.onFindingsFetchSucceeded(resource, findings));
		notifyListeners(resource,
				listener -> listener.onFindingsFetchSucceeded(resource, findings));
		LOGGER.traceExit();
	}

	@Override
	public void setFindingsFetchFailure(ResourceReference resource, EFindingFetchError error,
			@Nullable String errorMessage) {
		LOGGER.traceEntry(null, resource, error, errorMessage);
		LOGGER.debug("Findings could not be fetched for {} ({} error: {})", resource, error, errorMessage);
		stateMap.put(resource, FindingFetchState.failure(error, errorMessage));
		notifyListeners(listener -> listener.onFindingsFetchFailed(resource, error, errorMessage));
		notifyListeners(resource,
				listener -> listener.onFindingsFetchFailed(resource, error, errorMessage));
		LOGGER.traceExit();
	}

	@Override
	public void setFindingsFetchOutdated(ResourceReference resource) {
		LOGGER.traceEntry(null, resource);
		LOGGER.debug("Findings fetched for {} are considered outdated", resource);
		stateMap.put(resource, FindingFetchState.outdated());
		notifyListeners(listener -> listener.onFindingsFetchOutdated(resource));
		notifyListeners(resource,
				listener -> listener.onFindingsFetchOutdated(resource));
		LOGGER.traceExit();
	}

	@Override
	public void setAllFindingsFetchOutdated() {
		LOGGER.traceEntry();
		// The concurrent map's key view tolerates the value replacements that
		// setFindingsFetchOutdated makes during the loop. Resources that were never set are absent
		// from the map and stay not yet fetched.
		synchronized (stateMap) {
			for (ResourceReference resource : stateMap.keySet()) {
				if (getFindingState(resource).isPending()) {
					// we do not want to interrupt pending jobs by setting a new state for them.
					continue;
				}
				setFindingsFetchOutdated(resource);
			}
		}
		LOGGER.traceExit();
	}

	@Override
	public FindingFetchState getFindingState(ResourceReference resource) {
		return stateMap.getOrDefault(resource, FindingFetchState.notYetFetched());
	}


	@Override
	public void addListener(ResourceReference resource, IFindingsListener listener) {
		synchronized (resourceSpecificFindingsListeners) {
			// get returns a live view of the resource's list, so adding to it updates the
			// multimap. The explicit lock is needed because views of a synchronized multimap are
			// not locked by themselves.
			resourceSpecificFindingsListeners.get(resource).add(listener);
		}
	}

	@Override
	public void removeListener(ResourceReference resource, IFindingsListener listener) {
		synchronized (resourceSpecificFindingsListeners) {
			resourceSpecificFindingsListeners.get(resource).remove(listener);
		}
	}

	/**
	 * Listeners run on the calling thread while the multimap lock is held, so other threads adding
	 * or removing resource listeners wait until every listener has been called. A resource with no
	 * listeners yields an empty view, and nothing runs.
	 */
	private void notifyListeners(ResourceReference resource, Consumer<IFindingsListener> consumer) {
		synchronized (resourceSpecificFindingsListeners) {
			resourceSpecificFindingsListeners.get(resource).forEach(consumer);
		}
	}
}
