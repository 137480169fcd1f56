package com.melnevo.ide.commons.findings.services.impl;

import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Sets;
import com.melnevo.ide.commons.findings.FindingFetchResult;
import com.melnevo.ide.commons.findings.FindingsFetchFailure;
import com.melnevo.ide.commons.findings.FindingsFetchSuccess;
import com.melnevo.ide.commons.findings.services.IFindingFetchStateService;
import com.melnevo.ide.commons.findings.services.IFindingsListener;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.util.EventListenableBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;

/** Service responsible for keeping track of the fetch state of findings for each resource. */
public class FindingFetchStateService extends EventListenableBase<IFindingsListener>
		implements IFindingFetchStateService {

	private static final Logger LOGGER = LogManager.getLogger(FindingFetchStateService.class);

	/** The last result of a fetch per resource. A pending fetch does not remove it. */
	private final Map<ResourceReference, FindingFetchResult> results;

	/** The resources whose findings are being fetched. */
	private final Set<ResourceReference> pendingResources;

	/**
	 * The linked multimap keeps listeners in registration order and allows the same listener to be
	 * registered more than once.
	 */
	private final Multimap<ResourceReference, IFindingsListener> resourceSpecificFindingsListeners;

	/** Creates a service in which no resource has been fetched yet. */
	public FindingFetchStateService() {
		results = Maps.newConcurrentMap();
		pendingResources = Sets.newConcurrentHashSet();
		resourceSpecificFindingsListeners = Multimaps.synchronizedMultimap(LinkedListMultimap.create());
	}

	@Override
	public void setFindingsFetchPending(ResourceReference resource) {
		LOGGER.traceEntry(null, resource);
		LOGGER.debug("Findings are being fetched for {}", resource);

		// The state is stored before any listener is called, so listeners that query the service
		// already see the new state.
		pendingResources.add(resource);
		notifyAllListeners(resource, listener -> listener.onFindingsFetchStarted(resource));

		LOGGER.traceExit();
	}

	@Override
	public void setFindingsFetchSuccessful(ResourceReference resource, FindingsFetchSuccess success) {
		Objects.requireNonNull(success);
		LOGGER.traceEntry(null, resource, success);
		LOGGER.debug("Findings have been successfully fetched for {} ({} findings)", resource,
				success.getFindings().size());

		results.put(resource, success);
		pendingResources.remove(resource);
		notifyAllListeners(resource, listener -> listener.onFindingsFetchSucceeded(resource, success));

		LOGGER.traceExit();
	}

	@Override
	public void setFindingsFetchFailed(ResourceReference resource, FindingsFetchFailure failure) {
		Objects.requireNonNull(failure);
		LOGGER.traceEntry(null, resource, failure);
		LOGGER.debug("Findings could not be fetched for {} ({} error: {})", resource, failure.getError(),
				failure.getMessage());

		results.put(resource, failure);
		pendingResources.remove(resource);
		notifyAllListeners(resource, listener -> listener.onFindingsFetchFailed(resource, failure));

		LOGGER.traceExit();
	}

	@Override
	public Optional<FindingFetchResult> getResult(@Nullable ResourceReference resource) {
		if (resource == null) {
			return Optional.empty();
		}
		return Optional.ofNullable(results.get(resource));
	}

	@Override
	public boolean isPending(@Nullable ResourceReference resource) {
		return resource != null && pendingResources.contains(resource);
	}

	@Override
	public void resend(ResourceReference resource, IFindingsListener listener) {
		LOGGER.traceEntry(null, resource, listener);

		getResult(resource).ifPresent(result -> result.match(
				success -> listener.onFindingsFetchSucceeded(resource, success),
				failure -> listener.onFindingsFetchFailed(resource, failure)));
		if (isPending(resource)) {
			listener.onFindingsFetchStarted(resource);
		}

		LOGGER.traceExit();
	}

	@Override
	public void addListener(ResourceReference resource, IFindingsListener listener) {
		LOGGER.traceEntry(null, resource, listener);

		synchronized (resourceSpecificFindingsListeners) {
			// Iterating the per-resource view needs the multimap's lock, so add and remove take it
			// explicitly, as notifyAllListeners does.
			resourceSpecificFindingsListeners.get(resource).add(listener);
		}

		LOGGER.traceExit();
	}

	@Override
	public void removeListener(ResourceReference resource, IFindingsListener listener) {
		LOGGER.traceEntry(null, resource, listener);

		synchronized (resourceSpecificFindingsListeners) {
			resourceSpecificFindingsListeners.get(resource).remove(listener);
		}

		LOGGER.traceExit();
	}

	/**
	 * Notifies the general listeners, then the listeners registered for the resource. The
	 * per-resource listeners are copied first, so a listener may add or remove listeners while it
	 * is called.
	 */
	private void notifyAllListeners(ResourceReference resource, Consumer<IFindingsListener> consumer) {
		notifyListeners(consumer);
		List<IFindingsListener> listeners;
		synchronized (resourceSpecificFindingsListeners) {
			listeners = new ArrayList<>(resourceSpecificFindingsListeners.get(resource));
		}
		listeners.forEach(consumer);
	}
}
