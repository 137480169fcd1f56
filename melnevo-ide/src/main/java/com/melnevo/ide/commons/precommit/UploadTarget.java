package com.melnevo.ide.commons.precommit;

import com.melnevo.ide.commons.lang.ToStringHelpers;

import java.util.Objects;

import org.solmerio.engine.index.shared.CommitDescriptor;

/** Designates the target of a single pre-commit upload. */
public final class UploadTarget {

	/** The target slot. */
	private final TargetSlot targetSlot;
	
	/** The commit that is being analyzed. */
	private final CommitDescriptor baseCommit;

	/** Constructor. */
	public UploadTarget(
			TargetSlot targetSlot,
			CommitDescriptor baseCommit
	) {
		// Both parts are required and both take part in equality and hashing.
		this.targetSlot = Objects.requireNonNull(targetSlot);
		this.baseCommit = Objects.requireNonNull(baseCommit);
	}
	
	/** The target slot. */
	public TargetSlot getTargetSlot() {
		return targetSlot;
	}
	
	/** The commit that is being analyzed. */
	public CommitDescriptor getBaseCommit() {
		return baseCommit;
	}
	
	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (other == null) {
			return false;
		}
		if (getClass() != other.getClass()) {
			return false;
		}
		UploadTarget that = (UploadTarget) other;
		// The same slot with a different base commit is a different target. PreCommitSession then
		// keeps separate item sets and limits for each.
		return Objects.equals(targetSlot, that.targetSlot) && Objects.equals(baseCommit, that.baseCommit);
	}

	@Override
	public int hashCode() {
		return Objects.hash(targetSlot, baseCommit);
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
