/*
 * Pairs a non-null target slot with a non-null collection of finding updates. accept forwards it
 * to reportPreCommitResultsAvailable, and isSubsumedBy needs both the slot and the update sequence
 * to agree.
 */
package com.melnevo.ide.commons.notification.impl.legacy;

import com.melnevo.commons.lang.ToStringHelpers;
import com.melnevo.ide.commons.notification.INotification;
import com.melnevo.ide.commons.notification.impl.INotificationVisitor;
import com.melnevo.ide.commons.precommit.FindingUpdate;
import com.melnevo.ide.commons.precommit.TargetSlot;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

/** Legacy notification. */
@Deprecated
public final class PreCommitResultsAvailableNotification
		implements INotification<PreCommitResultsAvailableNotification> {

	private final TargetSlot slot;

	private final Collection<FindingUpdate> updates;

	/** Constructor. */
	public PreCommitResultsAvailableNotification(TargetSlot slot, Collection<FindingUpdate> updates) {
		this.slot = Objects.requireNonNull(slot);
		// Wraps the collection in a read-only view, not a copy: getUpdates callers cannot modify
		// it, but later changes to the passed collection still show through.
		this.updates = Collections.unmodifiableCollection(Objects.requireNonNull(updates));
	}

	@Override
	public boolean isSubsumedBy(PreCommitResultsAvailableNotification that) {
		// The unmodifiable view keeps identity equals, so both sides are copied into ArrayLists.
		// The copies compare element by element in iteration order, so updates [a, b] and [b, a]
		// do not match.
		return Objects.equals(this.slot, that.getSlot())
				&& new ArrayList<>(this.updates).equals(new ArrayList<>(that.getUpdates()));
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
