package com.melnevo.ide.commons.client.impl.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.ide.commons.findings.IdeFindingsWithCount;
import com.melnevo.ide.commons.findings.IdeTrackedFinding;

import java.util.List;

/**
 * Counts of restricted and unrestricted findings.
 */
public class PaginatedFindingsWithCount253Dto extends DtoBase {
    /** The property name for {@link #falsePositivesCount} */
    public static final String FALSE_POSITIVES_COUNT_PROPERTY = "falsePositivesCounts";

    /** The property name for {@link #findings} . */
    public static final String FINDINGS_PROPERTY = "findings";

    /** The property name for {@link #nonExcludedFindingsCount} */
    public static final String NON_EXCLUDED_FINDINGS_COUNT_PROPERTY = "nonExcludedFindingsCount";

    /** The property name for {@link #resultSize} */
    public static final String RESULT_SIZE_PROPERTY = "resultSize";

    /** The property name for {@link #toleratedFindingsCount} */
    public static final String TOLERATED_FINDINGS_COUNT_PROPERTY = "toleratedFindingsCount";

    /**
     * The number of findings that match the search criteria and are false positives.
     */
    @JsonProperty(FALSE_POSITIVES_COUNT_PROPERTY)
    final int falsePositivesCount;

    /**
     * The list of currently active (not excluded) findings matching the search criteria. Further limitation via
     * {@link #resultSize} is possible.
     */
    @JsonProperty(FINDINGS_PROPERTY)
    final List<TrackedFinding67Dto> findings;

    /**
     * The number of findings that match the search criteria, but are active (i.e. not excluded).
     */
    @JsonProperty(NON_EXCLUDED_FINDINGS_COUNT_PROPERTY)
    final int nonExcludedFindingsCount;

    /** The total number of findings that the query can possibly return. */
    @JsonProperty(RESULT_SIZE_PROPERTY)
    final int resultSize;

    /**
     * The number of findings that match the search criteria and are tolerated. Warning: This is in addition to the
     * {@link #nonExcludedFindingsCount} so tolerations are not included in {@link #findings}.
     */
    @JsonProperty(TOLERATED_FINDINGS_COUNT_PROPERTY)
    final int toleratedFindingsCount;

    /** Constructor. */
    @JsonCreator
    public PaginatedFindingsWithCount253Dto(@JsonProperty(FALSE_POSITIVES_COUNT_PROPERTY) int falsePositivesCount,
            @JsonProperty(FINDINGS_PROPERTY) List<TrackedFinding67Dto> findings,
            @JsonProperty(NON_EXCLUDED_FINDINGS_COUNT_PROPERTY) int nonExcludedFindingsCount,
            @JsonProperty(RESULT_SIZE_PROPERTY) int resultSize,
            @JsonProperty(TOLERATED_FINDINGS_COUNT_PROPERTY) int toleratedFindingsCount) {
        // Jackson calls this constructor by the annotated keys, so each parameter's key must match
        // the constant on the corresponding field. Under Jackson's defaults, a missing int key
        // becomes 0.
        super();
        // The fields are final and set only here. The findings list is assigned without a copy, so
        // it is shared with whoever passed it in.
        this.falsePositivesCount = falsePositivesCount;
        this.findings = findings;
        this.nonExcludedFindingsCount = nonExcludedFindingsCount;
        this.resultSize = resultSize;
        this.toleratedFindingsCount = toleratedFindingsCount;
    }

    /**
     * Converts the given {@link PaginatedFindingsWithCount253Dto} to an instance of
     * {@link IdeFindingsWithCount}.
     */
    public static IdeFindingsWithCount convertToIdeFindingsWithCount(
            PaginatedFindingsWithCount253Dto paginatedFindingsDto) {
        // The list holds only active findings. Tolerated findings are counted separately and are
        // not part of it.
        List<IdeTrackedFinding> findings = TrackedFinding67Dto.convertToIdeFindings(paginatedFindingsDto.findings);
        // Unlike FindingsWithCount56Dto, the total is the server's resultSize and not the list
        // length. For example, a page of 50 findings can report a resultSize of 400.
        return new IdeFindingsWithCount(findings, paginatedFindingsDto.resultSize,
                paginatedFindingsDto.nonExcludedFindingsCount, paginatedFindingsDto.toleratedFindingsCount,
                paginatedFindingsDto.falsePositivesCount);
    }

}
