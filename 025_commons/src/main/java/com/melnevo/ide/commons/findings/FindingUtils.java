/*
 * Turns tracked findings from the server into Finding objects for one local resource and its
 * remote counterpart. For each finding it maps the traffic-light assessment, checks that the
 * primary and secondary locations point to the expected remote path, turns those locations into
 * line ranges and picks the branch that flagged the finding. A finding that fails any of these
 * checks is logged and skipped, so extractFindings can return fewer findings than it was given, in
 * the same order as the input.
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

/** Helper methods for working with {@link Finding}s. */
public class FindingUtils {

	private static final Logger LOGGER = LogManager.getLogger(FindingUtils.class);

	/**
	 * Extracts findings from raw information.
	 *
	 * @param localResource the local resource (used in the end for resolving markers).
	 */
	public static List<Finding> extractFindings(List<TrackedFinding> findingDtos, String baseBranch,
			ResourceReference localResource, RemoteResourceReference remoteResource) {
		List<Finding> findings = new ArrayList<>();
		// Findings that extractFinding rejects are left out rather than stopping the whole list.
		for (TrackedFinding findingDto : findingDtos) {
			extractFinding(findingDto, baseBranch, localResource, remoteResource)
					.ifPresent(findings::add);
		}
		return findings;
	}

	/** Extracts a {@link Finding} from information. */
	public static Optional<Finding> extractFinding(TrackedFinding findingDto, String baseBranch,
			ResourceReference localResource, RemoteResourceReference remoteResource) {
		LOGGER.traceEntry(null, findingDto, baseBranch, localResource, remoteResource);
		try {
			String id = findingDto.getId();
			// Only RED and YELLOW are accepted; any other color throws and causes the finding to
			// be skipped.
			EAssessment assessment = extractAssessmentFromColor(findingDto.getAssessment());
			String message = findingDto.getMessage();
			String group = findingDto.getGroupName();
			String category = findingDto.getCategoryName();
			String typeId = findingDto.getTypeId();
			// Fails early if the primary location belongs to another file than remoteResource.
			checkLocation(findingDto.getLocation(), remoteResource);

			String findingFlaggingBranch = baseBranch;
			boolean isPreCommitFinding = false;
			// Findings born on a pre-commit branch get no base branch and are flagged on their
			// birth commit's branch instead. Other findings are flagged on the given base branch.
			if (PreCommitUtils.isPreCommitBranch(findingDto.getBirthCommit())) {
				baseBranch = null;
				findingFlaggingBranch = findingDto.getBirthCommit().getBranchName();
				isPreCommitFinding = true;
			}

			LineRange primaryLineRange = extractLineRangeFromLocation(findingDto.getLocation(), remoteResource);
			// Every secondary location is also path-checked, so one stray secondary location
			// causes the whole finding to be skipped.
			List<LineRange> secondaryLineRanges = extractLineRangesFromLocations(findingDto.getSecondaryLocations(),
					remoteResource);

			Finding finding = new Finding(id, assessment, message, group, category, typeId, baseBranch, localResource,
					remoteResource, primaryLineRange, secondaryLineRanges, findingFlaggingBranch, isPreCommitFinding);
			return LOGGER.traceExit(Optional.of(finding));
		} catch (IllegalArgumentException e) {
			LOGGER.catching(e);
			LOGGER.warn("Could not extract finding from DTO: {}", findingDto);
			return LOGGER.traceExit(Optional.empty());
		}
	}

	private static EAssessment extractAssessmentFromColor(ETrafficLightColor colorAssessment) {
		// A null color would otherwise reach the switch; this turns it into the exception that the
		// caller catches.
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

	private static List<LineRange> extractLineRangesFromLocations(List<ElementLocation> locations,
			RemoteResourceReference remoteReference) {
		return locations
				.stream()
				.map(location -> extractLineRangeFromLocation(location, remoteReference))
				.collect(Collectors.toList());
	}

	private static LineRange extractLineRangeFromLocation(ElementLocation location,
			RemoteResourceReference remoteReference) {
		checkLocation(location, remoteReference);
		// Locations without a text region have no lines to show, so they get an unspecified range.
		if (!(location instanceof TextRegionLocation)) {
			return LineRange.unspecified();
		}

		TextRegionLocation textRegionLocation = (TextRegionLocation) location;
		int startLine = textRegionLocation.getRawStartLine();
		int endLine = textRegionLocation.getRawEndLine();
		// Non-positive raw lines count as unknown; for example, start 0 and end 5 give an
		// unspecified range, not a partial one.
		if (startLine <= 0 || endLine <= 0) {
			return LineRange.unspecified();
		}

		return LineRange.specified(startLine, endLine);
	}

	/**
	 * Checks that the location is for the same resource as specified by the given uniform path.
	 */
	private static void checkLocation(ElementLocation location, RemoteResourceReference remoteReference) {
		// The location's path is converted to the UniformPath type before comparing, so equals
		// compares values of the same type.
		UniformPath actualUniformPath = UniformPathCompatibilityUtil.convert(location.getUniformPath());
		UniformPath expectedUniformPath = remoteReference.getUniformPath();
		Preconditions.checkArgument(actualUniformPath.equals(expectedUniformPath),
				"Expected uniform path %s but was %s", expectedUniformPath, actualUniformPath);
	}

}
