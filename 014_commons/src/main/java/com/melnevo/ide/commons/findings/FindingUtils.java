/*
 * Converts TrackedFinding DTOs into immutable Finding objects, adding the base branch and the
 * local and remote resource references that the DTO does not carry. extractFindings calls
 * extractFinding for each DTO. extractFinding maps the traffic-light color to an assessment,
 * clears the base branch for pre-commit findings, and turns the primary and secondary locations
 * into LineRanges after checking that their paths match the remote resource. An
 * IllegalArgumentException from any of these steps makes extractFinding log a warning and return
 * empty, so extractFindings drops that DTO.
 */
package com.melnevo.ide.commons.findings;

import com.google.common.base.Preconditions;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.precommit.PreCommitUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Utilities for {@link Finding}s.
 * <p>
 * For an explanation of what a finding is, read the {@link Finding} comments.
 */
public class FindingUtils {

	private static final Logger LOGGER = LogManager.getLogger(FindingUtils.class);

	/** Extracts {@link Finding}s from the given raw findings. */
	public static List<Finding> extractFindings(List<TrackedFinding> findingDtos, String baseBranch,
			ResourceReference localResource, RemoteResourceReference remoteResource) {
		List<Finding> findings = new ArrayList<>();
		for (TrackedFinding findingDto : findingDtos) {
			// Input order is kept, and DTOs that fail extraction are skipped, so the result can be
			// shorter than findingDtos.
			extractFinding(findingDto, baseBranch, localResource, remoteResource).ifPresent(findings::add);
		}
		return findings;
	}

	/**
	 * Extracts the {@link Finding} from the given raw finding.
	 * <p>
	 * Additional parameters are not covered by {@link TrackedFinding} and thus need to be passed to the constructor of
	 * {@link Finding}.
	 */
	public static Optional<Finding> extractFinding(TrackedFinding findingDto, String baseBranch,
			ResourceReference localResource, RemoteResourceReference remoteResource) {
		LOGGER.traceEntry(null, findingDto, baseBranch, localResource, remoteResource);
		try {
			String id = findingDto.getId();
			EAssessment assessment = extractAssessmentFromColor(findingDto.getAssessment());
			String message = findingDto.getMessage();
			String group = findingDto.getGroupName();
			String category = findingDto.getCategoryName();
			String typeId = findingDto.getTypeId();

			// Findings whose birth commit is on a pre-commit branch get a null base branch, which
			// Finding exposes as an empty Optional.
			if (PreCommitUtils.isPreCommitBranch(findingDto.getBirthCommit())) {
				baseBranch = null;
			}

			LineRange primaryLineRange = extractLineRangeFromLocation(findingDto.getLocation(), remoteResource);
			List<LineRange> secondaryLineRanges = extractLineRangesFromLocations(findingDto.getSecondaryLocations(), remoteResource);

			Finding finding = new Finding(id, assessment, message, group, category, typeId, baseBranch, localResource,
					remoteResource, primaryLineRange, secondaryLineRanges);
			return LOGGER.traceExit(Optional.of(finding));
		} catch (IllegalArgumentException e) {
			LOGGER.catching(e);
			LOGGER.warn("Could not extract finding from DTO: {}", findingDto);
			return LOGGER.traceExit(Optional.empty());
		}
	}

	/**
	 * Returns the corresponding {@link EAssessment} for the given color assessment.
	 *
	 * @throws IllegalArgumentException if passed a <code>null</code> assessment or one other than red or yellow
	 */
	private static EAssessment extractAssessmentFromColor(ETrafficLightColor colorAssessment) {
		Preconditions.checkArgument(colorAssessment != null, "Null assessment");
		switch (colorAssessment) {
		case RED:
			return EAssessment.RED;
		case YELLOW:
			return EAssessment.YELLOW;
		// Any color other than RED or YELLOW is rejected here, which makes extractFinding drop the
		// finding.
		default:
			throw new IllegalArgumentException("Unexpected assessment: " + colorAssessment);
		}
	}

	/**
	 * Produces one range per location in input order, unspecified ones included; Finding then
	 * sorts them and removes duplicates in its ImmutableSortedSet.
	 */
	private static List<LineRange> extractLineRangesFromLocations(List<ElementLocation> locations,
			RemoteResourceReference remoteReference) {
		return locations.stream()
				.map(location -> extractLineRangeFromLocation(location, remoteReference))
				.collect(Collectors.toList());
	}

	private static LineRange extractLineRangeFromLocation(ElementLocation location,
			RemoteResourceReference remoteReference) {
		checkLocation(location, remoteReference);
		// The path check above runs even for locations that are not TextRegionLocation, which
		// carry no line numbers and yield an unspecified range.
		if (!(location instanceof TextRegionLocation)) {
			return LineRange.unspecified();
		}
		TextRegionLocation textRegionLocation = (TextRegionLocation) location;
		int startLine = textRegionLocation.getRawStartLine();
		int endLine = textRegionLocation.getRawEndLine();
		// Both raw lines must be positive: 12 and 15 give the range 12..15, while 0 on either side
		// gives unspecified. An end below the start, such as 15 and 12, makes LineRange.specified
		// throw, and the finding is dropped.
		if (startLine > 0 && endLine > 0) {
			return LineRange.specified(startLine, endLine);
		}
		return LineRange.unspecified();
	}

	/** Performs sanity checks on the remote reference location. */
	private static void checkLocation(ElementLocation location, RemoteResourceReference remoteReference) {
		// The location's path is converted to the UniformPath type before comparing, so a primary
		// or secondary location that points at another file throws and drops the finding.
		UniformPath actualUniformPath = UniformPathCompatibilityUtil.convert(location.getUniformPath());
		UniformPath expectedUniformPath = remoteReference.getUniformPath();
		Preconditions.checkArgument(actualUniformPath.equals(expectedUniformPath),
				"Expected uniform path %s but was %s", expectedUniformPath, actualUniformPath);
	}
}
