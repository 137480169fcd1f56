/*
 * Pairs a target slot with the finding updates computed for it and delivers them to the visitor's
 * reportPreCommitResultsAvailable handler. The updates are wrapped in an unmodifiable view, so
 * later changes to the caller's collection stay visible, while writes through getUpdates throw.
 */
package com.melnevo.ide.commons.notification.impl.legacy;

import com.melnevo.ide.commons.lang.ToStringHelpers;
import com.melnevo.ide.commons.notification.INotification;
import com.melnevo.ide.commons.notification.impl.INotificationVisitor;
import com.melnevo.ide.commons.precommit.FindingUpdate;
import com.melnevo.ide.commons.precommit.TargetSlot;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

/**
 * Reports the finding updates of a pre-commit analysis for a target slot.
 */
@Deprecated
public final class PreCommitResultsAvailableNotification
		implements INotification<PreCommitResultsAvailableNotification> {

	private final TargetSlot slot;

	private final Collection<FindingUpdate> updates;

	public PreCommitResultsAvailableNotification(TargetSlot slot, Collection<FindingUpdate> updates) {
		this.slot = Objects.requireNonNull(slot);
		this.updates = Collections.unmodifiableCollection(Objects.requireNonNull(updates));
	}

	@Override
	public boolean isSubsumedBy(PreCommitResultsAvailableNotification that) {
		// Both sides are copied into ArrayLists because an unmodifiable collection view keeps
		// identity equality. List equality then also demands the same iteration order: updates [a,
		// b] are not subsumed by [b, a].
		return Objects.equals(slot, that.getSlot())
				&& new ArrayList<>(updates).equals(new ArrayList<>(that.getUpdates()));
	}

	@Override
	public void accept(INotificationVisitor visitor) {
		visitor.reportPreCommitResultsAvailable(this);
	}

	public TargetSlot getSlot() {
		return slot;
	}

	public Collection<FindingUpdate> getUpdates() {
		return updates;
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}

}
