// Stand-in for the maker's library class com.melnevo.index.findings.calculation.FindingsWithCount (not served by any
// registry): only the members this project calls.
package com.melnevo.index.findings.calculation;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.TrackedFinding;

/**
 * Findings of a path with counts by flagging state. As JSON: {@code findings, nonBlacklistedFindingsCount,
 * toleratedFindingsCount, falsePositivesCount}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FindingsWithCount {

	@JsonProperty("findings")
	private final List<TrackedFinding> findings;

	@JsonProperty("nonBlacklistedFindingsCount")
	private final int nonBlacklistedFindingsCount;

	@JsonProperty("toleratedFindingsCount")
	private final int toleratedFindingsCount;

	@JsonProperty("falsePositivesCount")
	private final int falsePositivesCount;

	/** Creates the result; missing findings become an empty list. */
	@JsonCreator
	public FindingsWithCount(@JsonProperty("findings") @Nullable List<TrackedFinding> findings,
			@JsonProperty("nonBlacklistedFindingsCount") int nonBlacklistedFindingsCount,
			@JsonProperty("toleratedFindingsCount") int toleratedFindingsCount,
			@JsonProperty("falsePositivesCount") int falsePositivesCount) {
		this.findings = Objects.requireNonNullElse(findings, List.of());
		this.nonBlacklistedFindingsCount = nonBlacklistedFindingsCount;
		this.toleratedFindingsCount = toleratedFindingsCount;
		this.falsePositivesCount = falsePositivesCount;
	}

	/** Returns the findings. */
	public List<TrackedFinding> getFindings() {
		return findings;
	}
}
