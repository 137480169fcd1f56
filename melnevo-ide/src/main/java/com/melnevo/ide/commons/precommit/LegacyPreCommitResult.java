package com.melnevo.ide.commons.precommit;

import com.google.common.collect.ImmutableList;
import com.melnevo.ide.commons.lang.ToStringHelpers;

import java.util.Collection;

/** The result of a (legacy) pre-commit analysis of one target slot, as kept by the results store. */
public final class LegacyPreCommitResult {

	/** Whether the analysis is still running. */
	private final boolean stillLoading;

	/** The finding updates of the finished analysis (empty while loading or after a failure). */
	private final ImmutableList<FindingUpdate> findingUpdates;

	/** Constructor. */
	public LegacyPreCommitResult(boolean stillLoading, Collection<FindingUpdate> findingUpdates) {
		this.stillLoading = stillLoading;
		this.findingUpdates = ImmutableList.copyOf(findingUpdates);
	}

	/** Returns whether the analysis is still running. */
	public boolean isStillLoading() {
		return stillLoading;
	}

	/** Returns the finding updates of the analysis. */
	public ImmutableList<FindingUpdate> getFindingUpdates() {
		return findingUpdates;
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
