/*
 * Pairs a finding with how it changed (ADDED, MISSED or REMOVED) as an immutable, non-null value.
 * Equality and hashing use both parts, so the same finding with different change types yields
 * distinct updates. This matters when notifications compare lists of updates.
 */
package com.melnevo.ide.commons.precommit;

import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.lang.ToStringHelpers;

import java.util.Objects;

/** Describes a change of a {@link Finding}. */
public final class FindingUpdate {

	/** The change type. */
	public enum EType {
		/** Finding was added. */
		ADDED,
		/** Finding is no longer available and was thus probably fixed. */
		MISSED, REMOVED
	}

	private final EType change;
	private final Finding updatedFinding;

	public FindingUpdate(EType change, Finding updatedFinding) {
		this.change = Objects.requireNonNull(change);
		this.updatedFinding = Objects.requireNonNull(updatedFinding);
	}

	public EType getType() {
		return change;
	}

	public Finding getUpdatedFinding() {
		return updatedFinding;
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
		FindingUpdate that = (FindingUpdate) other;
		// The enum part reduces to an identity check, and the finding's own equals decides the
		// rest.
		return Objects.equals(change, that.change) && Objects.equals(updatedFinding, that.updatedFinding);
	}

	@Override
	public int hashCode() {
		return Objects.hash(change, updatedFinding);
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}

}
