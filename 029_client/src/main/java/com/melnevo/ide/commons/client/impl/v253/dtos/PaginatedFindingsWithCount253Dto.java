/*
 * Holds the JSON body of the 2025.3 findings-with-count response: a list of tracked findings plus
 * a result size and the non-excluded, tolerated and false-positive counts. Jackson builds it
 * through the annotated constructor, and the conversion utilities in the same package read the
 * package-private fields directly.
 */
package com.melnevo.ide.commons.client.impl.v253.dtos;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.ide.commons.client.impl.DtoBase;
import com.melnevo.ide.commons.client.impl.v67.dtos.TrackedFinding67Dto;

import java.util.List;

/**
 * Type mapping class for PaginatedFindingsWithCountDto.
 */
public class PaginatedFindingsWithCount253Dto extends DtoBase {

	/**
	 * The JSON key is plural while the field name is singular. The field annotation and the
	 * constructor parameter both use this constant, so the mapping reads the plural key.
	 */
	public static final String FALSE_POSITIVES_COUNT_PROPERTY = "falsePositivesCounts";
	public static final String FINDINGS_PROPERTY = "findings";
	public static final String NON_EXCLUDED_FINDINGS_COUNT_PROPERTY = "nonExcludedFindingsCount";
	public static final String RESULT_SIZE_PROPERTY = "resultSize";
	public static final String TOLERATED_FINDINGS_COUNT_PROPERTY = "toleratedFindingsCount";

	@JsonProperty(FALSE_POSITIVES_COUNT_PROPERTY)
	final int falsePositivesCount;

	@JsonProperty(FINDINGS_PROPERTY)
	final List<TrackedFinding67Dto> findings;

	@JsonProperty(NON_EXCLUDED_FINDINGS_COUNT_PROPERTY)
	final int nonExcludedFindingsCount;

	@JsonProperty(RESULT_SIZE_PROPERTY)
	final int resultSize;

	@JsonProperty(TOLERATED_FINDINGS_COUNT_PROPERTY)
	final int toleratedFindingsCount;

	/**
	 * The fields are final, so Jackson must build the object through this creator. Each parameter
	 * is matched to its JSON key through the same constant as its field, which keeps the two in
	 * step.
	 */
	@JsonCreator
	public PaginatedFindingsWithCount253Dto(
			@JsonProperty(FALSE_POSITIVES_COUNT_PROPERTY) int falsePositivesCount,
			@JsonProperty(FINDINGS_PROPERTY) List<TrackedFinding67Dto> findings,
			@JsonProperty(NON_EXCLUDED_FINDINGS_COUNT_PROPERTY) int nonExcludedFindingsCount,
			@JsonProperty(RESULT_SIZE_PROPERTY) int resultSize,
			@JsonProperty(TOLERATED_FINDINGS_COUNT_PROPERTY) int toleratedFindingsCount
	) {
		this.falsePositivesCount = falsePositivesCount;
		this.findings = findings;
		this.nonExcludedFindingsCount = nonExcludedFindingsCount;
		this.resultSize = resultSize;
		this.toleratedFindingsCount = toleratedFindingsCount;
	}
}
