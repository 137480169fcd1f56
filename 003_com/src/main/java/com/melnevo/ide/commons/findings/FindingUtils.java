/*
 * Turns tracked finding DTOs from the server into IDE `Finding` objects and drops any DTO that
 * fails validation. `extractFindings` calls `extractFinding` for each DTO. `extractFinding` maps
 * the traffic-light color to an assessment and checks that the main location's uniform path
 * matches the remote resource. It then detects pre-commit birth branches and computes line ranges
 * for the main and secondary locations. The checks raise `IllegalArgumentException`, which
 * `extractFinding` catches, logs and turns into an empty result, so one bad DTO never aborts the
 * batch.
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

/** Converts {@link TrackedFinding}s into the {@link Finding} model. */
public class FindingUtils {

	private static final Logger LOGGER = LogManager.getLogger(FindingUtils.class);

	/**
	 * Keeps the input order, and skipped DTOs are simply absent, so the result can be shorter than
	 * the input; an empty input list gives an empty list.
	 */
	public static List<Finding> extractFindings(List<TrackedFinding> findingDtos, String baseBranchName,
												ResourceReference localResource,
												RemoteResourceReference remoteResource) {
		List<Finding> findings = new ArrayList<>();
		for (TrackedFinding findingDto : findingDtos) {
			extractFinding(findingDto, baseBranchName, localResource, remoteResource).ifPresent(findings::add);
		}
		return findings;
	}

	/**
	 * Tries to extract a finding from the given DTO.
	 *
	 * @param findingDto      The finding DTO that should be extracted
	 * @param baseBranchName  The branch against which the analysis has been performed
	 * @param localResource   Local resource on which the finding is located (where its error marker should be shown)
	 * @param remoteResource  Resource the finding belongs too as specified by its uniform path (that can differ from
	 *                        the local resource in the case of ADT resource mappings)
	 */
	public static Optional<Finding> extractFinding(TrackedFinding findingDto, String baseBranchName,
												   ResourceReference localResource,
												   RemoteResourceReference remoteResource) {

		LOGGER.traceEntry(null, findingDto, baseBranchName, localResource, remoteResource);
		// Only `IllegalArgumentException` is caught here, so any other exception raised while
		// reading the DTO reaches the caller.
		try {
			String id = findingDto.getId();
			EAssessment assessment = extractAssessmentFromColor(findingDto.getAssessment());
			String message = findingDto.getMessage();
			String group = findingDto.getGroupName();
			String category = findingDto.getCategoryName();
			String typeId = findingDto.getTypeId();
			ElementLocation location = findingDto.getLocation();
			// A main location on another uniform path throws here, so the finding is dropped
			// rather than attached to the wrong resource.
			checkLocation(location, remoteResource);

			String findingFlaggingBranch = baseBranchName;
			boolean precommitFinding = false;
			// For a finding born on a pre-commit branch, the base branch is cleared and the
			// flagging branch becomes the birth branch; reassigning the parameter affects only
			// this call.
			if (PreCommitUtils.isPreCommitBranch(findingDto.getBirthCommit().getBranchName())) {
				baseBranchName = null;
				findingFlaggingBranch = findingDto.getBirthCommit().getBranchName();
				precommitFinding = true;
			}
			LineRange mainFindingLineRange = extractLineRangeFromLocation(location, remoteResource);
			List<LineRange> secondaryFindingLocations = extractLineRangesFromLocations(
					findingDto.getSecondaryLocations(), remoteResource);

			Finding finding = new Finding(id, assessment, message, group, category, typeId, baseBranchName,
					localResource, remoteResource, mainFindingLineRange, secondaryFindingLocations,
					findingFlaggingBranch, precommitFinding);
			return LOGGER.traceExit(Optional.of(finding));
		} catch (IllegalArgumentException e) {
			LOGGER.catching(e);
			LOGGER.warn("Could not extract finding from DTO: {}", findingDto);
			return LOGGER.traceExit(Optional.empty());
		}
	}

	/**
	 * Only RED and YELLOW are mapped; any other color throws, which drops the whole finding.
	 */
	private static EAssessment extractAssessmentFromColor(ETrafficLightColor colorAssessment) {
		Preconditions.checkArgument(colorAssessment != null, "Null assessment");
		switch (colorAssessment) {
			case RED:
				return EAssessment.RED;
			case YELLOW:
				return EAssessment.YELLOW;
			default:
				throw new IllegalArgumentException("Unexpected assessment: " + colorAssessment);
		}
	}

	/**
	 * Each secondary location is path-checked too, so a single secondary location on another
	 * uniform path drops the entire finding.
	 */
	private static List<LineRange> extractLineRangesFromLocations(List<ElementLocation> locations,
																  RemoteResourceReference remoteReference) {
		return locations.stream().map(location -> extractLineRangeFromLocation(location, remoteReference))
				.collect(Collectors.toList());
	}

	private static LineRange extractLineRangeFromLocation(ElementLocation location,
														  RemoteResourceReference remoteReference) {
		checkLocation(location, remoteReference);
		// Only text region locations with both raw lines positive give a specified range; for
		// example, start 0 and end 5 yields an unspecified range, as does any other location type.
		if (location instanceof TextRegionLocation) {
			TextRegionLocation textRegionLocation = ((TextRegionLocation) location);
			int startLine = textRegionLocation.getRawStartLine();
			int endLine = textRegionLocation.getRawEndLine();
			if (startLine > 0 && endLine > 0) {
				return LineRange.specified(startLine, endLine);
			}
		}
		return LineRange.unspecified();
	}

	/**
	 * The location's path is converted to the `UniformPath` type first, because `equals` would not
	 * match across the two path representations.
	 */
	private static void checkLocation(ElementLocation location, RemoteResourceReference remoteReference) {
		UniformPath actualUniformPath = UniformPathCompatibilityUtil.convert(location.getUniformPath());
		UniformPath expectedUniformPath = remoteReference.getUniformPath();

		Preconditions.checkArgument(
				actualUniformPath.equals(expectedUniformPath),
				"Expected uniform path %s but was %s",
				expectedUniformPath, actualUniformPath);
	}
}
