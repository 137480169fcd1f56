package com.melnevo.ide.commons.findings.services.impl;

import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.melnevo.ide.commons.findings.EFindingFetchError;
import com.melnevo.ide.commons.findings.FindingFetchState;
import com.melnevo.ide.commons.findings.IdeFinding;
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

/** Service responsible for keeping track of the fetch state of findings for each resource. */
public class FindingFetchStateService extends EventListenableBase<IFindingsListener>
		implements IFindingFetchStateService {

	private static final Logger LOGGER = LogManager.getLogger(FindingFetchStateService.class);

	/**
	 * The concurrent map lets the single-resource setters store states without taking a lock.
	 */
	private final Map<ResourceReference, FindingFetchState> stateMap;
	/**
	 * The linked multimap keeps listeners in registration order and allows the same listener to be
	 * registered more than once.
	 */
	private final Multimap<ResourceReference, IFindingsListener> resourceSpecificFindingsListeners;

	public FindingFetchStateService() {
		stateMap = Maps.newConcurrentMap();
		resourceSpecificFindingsListeners = Multimaps.synchronizedMultimap(LinkedListMultimap.create());
	}

	@Override
	public void setFindingsFetchPending(ResourceReference resource) {
		LOGGER.traceEntry(null, new Object[] { resource });

		LOGGER.debug("Findings are being fetched for {}", resource);

		// The state is stored before any listener is called, so listeners that query
		// getFindingState already see the new state.
		stateMap.put(resource, FindingFetchState.pending());
		notifyListeners(listener -> listener.onFindingsFetchStarted(resource));
		// General listeners are notified before listeners registered for this resource. The same
		// order is used in every setter.
		notifyListeners(resource, listener -> listener.onFindingsFetchStarted(resource));

		LOGGER.traceExit();
	}

	@Override
	public void setFindingsFetchSuccessful(ResourceReference resource, List<IdeFinding> findings) {
		LOGGER.traceEntry(null, new Object[] { resource, findings });

		LOGGER.debug("Findings have been successfully fetched for {} ({} findings)", resource, findings.size());

		stateMap.put(resource, FindingFetchState.success());
		notifyListeners(listener -> listener.onFindingsFetchSucceeded(resource, findings));
		notifyListeners(resource, listener -> listener.onFindingsFetchSucceeded(resource, findings));

		LOGGER.traceExit();
	}

	@Override
	public void setFindingsFetchFailure(ResourceReference resource, EFindingFetchError error,
			@Nullable String errorMessage, List<IdeFinding> findingsOfPreviousCommit) {
		LOGGER.traceEntry(null, new Object[] { resource, error, errorMessage });

		LOGGER.debug("Findings could not be fetched for {} ({} error: {})", resource, error, errorMessage);

		stateMap.put(resource, FindingFetchState.failure(error, errorMessage));
		notifyListeners(listener -> listener.onFindingsFetchFailed(resource, error, errorMessage,
				findingsOfPreviousCommit));
		notifyListeners(resource, listener -> listener.onFindingsFetchFailed(resource, error, errorMessage,
				findingsOfPreviousCommit));

		LOGGER.traceExit();
	}

	@Override
	public void setFindingsFetchOutdated(ResourceReference resource) {
		LOGGER.traceEntry(null, new Object[] { resource });

		LOGGER.debug("Findings fetched for {} are considered outdated", resource);

		stateMap.put(resource, FindingFetchState.outdated());
		notifyListeners(listener -> listener.onFindingsFetchOutdated(resource));
		notifyListeners(resource, listener -> listener.onFindingsFetchOutdated(resource));

		LOGGER.traceExit();
	}

	@Override
	public void setAllFindingsFetchOutdated() {
		LOGGER.traceEntry();

		// This lock only excludes other code that synchronizes on stateMap. The setters do not, so
		// states may still change while the loop runs.
		synchronized (stateMap) {
			for (ResourceReference resource : stateMap.keySet()) {
				// A fetch that is still running keeps its pending state instead of being reported
				// as outdated.
				if (getFindingState(resource).isPending()) {
					continue;
				}

				setFindingsFetchOutdated(resource);
			}
		}

		LOGGER.traceExit();
	}

	@Override
	public FindingFetchState getFindingState(ResourceReference resource) {
		// An unknown resource reports not-yet-fetched without being added to the map.
		return stateMap.getOrDefault(resource, FindingFetchState.notYetFetched());
	}

	@Override
	public void addListener(ResourceReference resource, IFindingsListener listener) {
		LOGGER.traceEntry(null, new Object[] { resource, listener });

		synchronized (resourceSpecificFindingsListeners) {
			// Iterating the per-resource view needs the multimap's lock, so add and remove take it
			// explicitly, as notifyListeners does.
			resourceSpecificFindingsListeners.get(resource).add(listener);
		}

		LOGGER.traceExit();
	}

	@Override
	public void removeListener(ResourceReference resource, IFindingsListener listener) {
		LOGGER.traceEntry(null, new Object[] { resource, listener });

		synchronized (resourceSpecificFindingsListeners) {
			resourceSpecificFindingsListeners.get(resource).remove(listener);
		}

		LOGGER.traceExit();
	}

	private void notifyListeners(ResourceReference resource, Consumer<IFindingsListener> consumer) {
		synchronized (resourceSpecificFindingsListeners) {
			// Listeners run while the lock is held. A listener must not add or remove listeners
			// for this resource on the same thread during the call, or the list changes during
			// forEach.
			resourceSpecificFindingsListeners.get(resource).forEach(consumer);
		}
	}
}
