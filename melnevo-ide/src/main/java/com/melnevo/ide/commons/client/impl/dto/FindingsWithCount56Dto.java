package com.melnevo.ide.commons.client.impl.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.ide.commons.findings.IdeFindingsWithCount;
import com.melnevo.ide.commons.findings.IdeTrackedFinding;

import java.util.List;

/**
 * A variant of {@link PaginatedFindingsWithCount253Dto} using integers as the finding counts.
 */
public record FindingsWithCount56Dto(@JsonProperty("findings") List<TrackedFinding67Dto> findings,
                                     @JsonProperty("nonBlacklistedFindingsCount") int nonBlacklistedFindingsCount,
                                     @JsonProperty("toleratedFindingsCount") int toleratedFindingsCount,
                                     @JsonProperty("falsePositivesCount") int falsePositivesCount) {

    /**
     * Converts the given {@link FindingsWithCount56Dto} to an instance of
     * {@link IdeFindingsWithCount}.
     */
    public static IdeFindingsWithCount convertToIdeFindingsWithCount(FindingsWithCount56Dto findings) {
        // The findings are converted first because the total count below is taken from the
        // converted list.
        List<IdeTrackedFinding> ideFindings = TrackedFinding67Dto.convertToIdeFindings(findings.findings());
        // This format has no separate result size, so the length of the converted list is used as
        // the total. For example, 20 findings give a total of 20. The other counts follow in the
        // order non-blacklisted, tolerated, false positives.
        return new IdeFindingsWithCount(ideFindings, ideFindings.size(), findings.nonBlacklistedFindingsCount(),
                findings.toleratedFindingsCount(), findings.falsePositivesCount());
    }

    /**
     * The list of findings matching the search criteria.
     */
    @JsonProperty("findings")
    @Override
    public List<TrackedFinding67Dto> findings() {
        return findings;
    }

    /**
     * The number of findings that match the search criteria, but are active (i.e. not blacklisted)
     */
    @JsonProperty("nonBlacklistedFindingsCount")
    @Override
    public int nonBlacklistedFindingsCount() {
        return nonBlacklistedFindingsCount;
    }

    /**
     * The number of findings that match the search criteria and are tolerations.
     */
    @JsonProperty("toleratedFindingsCount")
    @Override
    public int toleratedFindingsCount() {
        return toleratedFindingsCount;
    }

    /**
     * The number of findings that match the search criteria and are false positives.
     */
    @JsonProperty("falsePositivesCount")
    @Override
    public int falsePositivesCount() {
        return falsePositivesCount;
    }

}
