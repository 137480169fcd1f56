/*
 * Keeps one pre-commit result per target slot. Invalidating a slot puts a still-loading
 * placeholder in the map, and storing a success or a failure replaces it with a finished result.
 * The listeners are told of each change after the map is updated.
 */
package com.melnevo.ide.commons.precommit.services.impl;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.melnevo.ide.commons.precommit.FindingUpdate;
import com.melnevo.ide.commons.precommit.LegacyPreCommitResult;
import com.melnevo.ide.commons.precommit.TargetSlot;
import com.melnevo.ide.commons.precommit.UploadItem;
import com.melnevo.ide.commons.precommit.services.IPreCommitResultsListener;
import com.melnevo.ide.commons.precommit.services.IPreCommitResultsStore;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Keeps the latest pre-commit result per target slot in memory and tells its listeners of changes. */
public class PreCommitResultsStore implements IPreCommitResultsStore {

	private final Map<TargetSlot, LegacyPreCommitResult> results = new ConcurrentHashMap<>();

	/**
	 * Each forEach walks a snapshot of this copy-on-write list, so a listener added or removed
	 * during a notification counts only for later notifications.
	 */
	private final Collection<IPreCommitResultsListener> listeners = new CopyOnWriteArrayList<>();

	@Override
	public void invalidateResults(TargetSlot slot) {
		// The slot is kept with an empty, still-loading result instead of being removed, so
		// getStoredSlots still lists it and getResult does not throw while the analysis runs.
		results.put(Objects.requireNonNull(slot), new LegacyPreCommitResult(true, ImmutableList.of()));
		listeners.forEach(listener -> listener.preCommitAnalysisStarted(slot));
	}

	@Override
	public void storeSuccessfulPreCommitResults(TargetSlot slot, Collection<FindingUpdate> findingUpdates,
			Collection<UploadItem> uploadedItems) {
		store(slot, new LegacyPreCommitResult(false, findingUpdates));
	}

	@Override
	public void storeFailedPreCommitResults(TargetSlot slot, Collection<UploadItem> uploadedItems) {
		// A failure is kept as a finished result with no finding updates.
		store(slot, new LegacyPreCommitResult(false, ImmutableList.of()));
	}

	private void store(TargetSlot slot, LegacyPreCommitResult result) {
		// The map is updated before the listeners run, so a listener that calls getResult sees
		// this result.
		results.put(Objects.requireNonNull(slot), result);
		listeners.forEach(listener -> listener.preCommitAnalysisFinished(slot, result));
	}

	@Override
	public void addListener(IPreCommitResultsListener listener) {
		listeners.add(Objects.requireNonNull(listener));
	}

	@Override
	public void removeListener(IPreCommitResultsListener listener) {
		listeners.remove(listener);
	}

	@Override
	public ImmutableSet<TargetSlot> getStoredSlots() {
		return ImmutableSet.copyOf(results.keySet());
	}

	@Override
	public LegacyPreCommitResult getResult(TargetSlot slot) {
		// Throws a NullPointerException with a message for a slot that was never invalidated or
		// stored.
		return Objects.requireNonNull(results.get(slot), () -> "No result stored for " + slot);
	}
}
