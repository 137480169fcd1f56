package com.melnevo.ide.commons.precommit.services;

import com.melnevo.ide.commons.plugin.IPluginService;
import com.google.common.collect.ImmutableSet;
import com.melnevo.ide.commons.precommit.FindingUpdate;
import com.melnevo.ide.commons.precommit.LegacyPreCommitResult;
import com.melnevo.ide.commons.precommit.TargetSlot;
import com.melnevo.ide.commons.precommit.UploadItem;

import java.util.Collection;

/**
 * Stores the results of the (legacy) pre-commit analyses, one per {@link TargetSlot}.
 */
public interface IPreCommitResultsStore extends IPluginService {

	/** Drops the results stored for the given slot, e.g. because a new analysis for it starts. */
	void invalidateResults(TargetSlot slot);

	/** Stores the finding updates of a successful analysis of the given uploaded items. */
	void storeSuccessfulPreCommitResults(TargetSlot slot, Collection<FindingUpdate> findingUpdates,
			Collection<UploadItem> uploadedItems);

	/** Stores that the analysis of the given uploaded items failed. */
	void storeFailedPreCommitResults(TargetSlot slot, Collection<UploadItem> uploadedItems);

	/** Registers a listener told of started and finished analyses. */
	void addListener(IPreCommitResultsListener listener);

	/** Unregisters a listener. */
	void removeListener(IPreCommitResultsListener listener);

	/** Returns the slots that have a stored result. */
	ImmutableSet<TargetSlot> getStoredSlots();

	/** Returns the result stored for the slot, which must be one of {@link #getStoredSlots()}. */
	LegacyPreCommitResult getResult(TargetSlot slot);
}
