package com.melnevo.ide.commons.findings;

import com.google.common.collect.ImmutableList;
import com.melnevo.ide.commons.util.lang.IdeToStringHelpers;

import java.util.List;

/**
 * Findings as fetched from the Melnevo server, together with counts about the whole set of findings they were
 * taken from.
 */
public final class IdeFindingsWithCount {

	/** The fetched findings. */
	public final ImmutableList<IdeTrackedFinding> findings;

	/** The number of all findings matching the request; more than the fetched ones if the result was cut. */
	public final int totalFindingsCount;

	/** The number of findings that are neither tolerated nor false positives. */
	public final int nonBlacklistedFindingsCount;

	/** The number of tolerated findings. */
	public final int toleratedFindingsCount;

	/** The number of findings flagged as false positives. */
	public final int falsePositivesCount;

	/** Creates the result; the findings are copied. */
	public IdeFindingsWithCount(List<IdeTrackedFinding> findings, int totalFindingsCount,
			int nonBlacklistedFindingsCount, int toleratedFindingsCount, int falsePositivesCount) {
		this.findings = ImmutableList.copyOf(findings);
		this.totalFindingsCount = totalFindingsCount;
		this.nonBlacklistedFindingsCount = nonBlacklistedFindingsCount;
		this.toleratedFindingsCount = toleratedFindingsCount;
		this.falsePositivesCount = falsePositivesCount;
	}

	@Override
	public String toString() {
		return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
