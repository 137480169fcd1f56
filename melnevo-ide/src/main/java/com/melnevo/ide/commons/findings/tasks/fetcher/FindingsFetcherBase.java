package com.melnevo.ide.commons.findings.tasks.fetcher;

import com.melnevo.ide.commons.findings.EFindingFetchFailureCause;
import com.melnevo.ide.commons.findings.FindingsFetchFailure;
import com.melnevo.ide.commons.findings.services.IFindingFetchStateService;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.notification.ENotificationCause;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.TaskBase;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/** Base class for findings fetchers. */
abstract class FindingsFetcherBase implements IFindingsFetcher {

	/** The cause to report along with notifications issued during findings fetching. */
	protected final ENotificationCause causeForFetchingFindings;

	/** The task for which this fetcher is responsible. Used for checking if the task has been canceled. */
	private final TaskBase<?> ownerTask;

	/**
	 * The resources for which the fetcher should fetch findings.
	 * <p>
	 * <em>Note:</em> Has to be a hash set, for lookup/contains performance.
	 */
	private final Set<ResourceReference> fetchResources;

	/** Service to update the findings fetched state. */
	protected final IFindingFetchStateService findingStateService;

	/**
	 * Takes a copy, so later changes to the caller's collection have no effect here and duplicate
	 * references collapse to one entry.
	 */
	FindingsFetcherBase(IServiceRegistry serviceRegistry, Collection<ResourceReference> fetchResources,
						ENotificationCause causeForFetchingFindings, TaskBase<?> ownerTask) {
		this.fetchResources = new HashSet<>(fetchResources);
		this.causeForFetchingFindings = causeForFetchingFindings;
		this.ownerTask = ownerTask;
		this.findingStateService = serviceRegistry.getService(IFindingFetchStateService.class);
	}

	/**
	 * Fetches findings for the given resources.
	 */
	protected abstract void doFetchFindings(Set<ResourceReference> fetchResources)
			throws InterruptedException;

	/**
	 * Final, so cancellation handling stays in one place; subclasses add their work through
	 * doFetchFindings.
	 */
	@Override
	public final void fetchFindings() throws IllegalArgumentException {
		// An empty selection is rejected up front, before any cancellation check or state change.
		if (fetchResources.isEmpty()) {
			throw new IllegalArgumentException("No resources have been selected.");
		}
		try {
			// A task canceled before it starts never reaches doFetchFindings.
			checkIfTaskCanceled();
			doFetchFindings(fetchResources);
		} catch (InterruptedException e) {
			// mark all pending resources to indicate that fetching has been canceled
			fetchResources.stream().filter(findingStateService::isPending)
					.forEach(resourceReference -> findingStateService.setFindingsFetchFailed(resourceReference,
							FindingsFetchFailure.of(EFindingFetchFailureCause.CANCELED,
									"Fetching findings canceled.")));
		}
	}

	/** Checks if the task for which this fetcher is doing work has been canceled. */
	protected final void checkIfTaskCanceled() throws InterruptedException {
		// Cancellation is signalled as an exception so that work deep inside doFetchFindings can
		// stop; fetchFindings catches it and marks pending resources as canceled.
		if (ownerTask.isCancelRequested()) {
			throw new InterruptedException("Fetching findings canceled.");
		}
	}
}
