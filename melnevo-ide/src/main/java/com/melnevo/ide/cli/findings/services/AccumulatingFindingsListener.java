package com.melnevo.ide.cli.findings.services;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Multimaps;
import com.melnevo.ide.commons.findings.FindingsFetchSuccess;
import com.melnevo.ide.commons.findings.services.IFindingsListener;
import com.melnevo.ide.commons.model.ResourceReference;

/**
 * An {@link IFindingsListener} that accumulates all findings fetch successes per {@link ResourceReference}. Call
 * {@link #getFindingsFetchSuccesses()} to access the successes received so far.
 */
public class AccumulatingFindingsListener implements IFindingsListener {

	private final ListMultimap<ResourceReference, FindingsFetchSuccess> successes;

	/** Creates a new empty instance of this class. */
	public AccumulatingFindingsListener() {
		// The synchronized wrapper lets puts and the copy in getFindingsFetchSuccesses run on
		// different threads.
		this.successes = Multimaps.synchronizedListMultimap(ArrayListMultimap.create());
	}

	@Override
	public void onFindingsFetchSucceeded(ResourceReference fetchResource, FindingsFetchSuccess fetchResult) {
		// Successes for the same resource accumulate in arrival order and are never replaced.
		successes.put(fetchResource, fetchResult);
	}

	/**
	 * @return All findings fetch events that were received via {@link #onFindingsFetchSucceeded(ResourceReference,
	 * FindingsFetchSuccess)} so far. The returned list is a copy and does not change afterwards.
	 */
	public ImmutableList<FindingsFetchSuccess> getFindingsFetchSuccesses() {
		return ImmutableList.copyOf(successes.values());
	}

}
