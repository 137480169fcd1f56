/*
 * Holds a findings query response: the listed findings plus three category counts, each bound by
 * Jackson from the JSON property named below. Version67DtoConversionUtils turns it into an
 * IdeFindingsWithCount.
 */
package com.melnevo.ide.commons.client.impl.v67.dtos;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/** Represents a finding with the count of any findings */
public record FindingsWithCount67Dto(
		@JsonProperty(FINDINGS_PROPERTY) List<TrackedFinding67Dto> findings,
		@JsonProperty(NON_BLACKLISTED_FINDINGS_COUNT_PROPERTY) int nonBlacklistedFindingsCount,
		@JsonProperty(TOLERATED_FINDINGS_COUNT_PROPERTY) int toleratedFindingsCount,
		@JsonProperty(FALSE_POSITIVE_COUNT_PROPERTY) int falsePositivesCount) {

	/**
	 * These are compile-time constants, so the record header can use them in annotations above
	 * their declaration.
	 */
	private static final String FINDINGS_PROPERTY = "findings";
	private static final String NON_BLACKLISTED_FINDINGS_COUNT_PROPERTY = "nonBlacklistedFindingsCount";
	private static final String TOLERATED_FINDINGS_COUNT_PROPERTY = "toleratedFindingsCount";
	private static final String FALSE_POSITIVE_COUNT_PROPERTY = "falsePositivesCount";
}
