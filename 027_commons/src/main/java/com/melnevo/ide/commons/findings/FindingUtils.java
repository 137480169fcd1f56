/*
 * Turns the analysis engine's tracked-finding DTOs into Finding objects tied to one base branch
 * and one local/remote resource pair. extractFinding maps the traffic-light colour to an
 * EAssessment and checks that the location's uniform path matches the remote reference. It reads
 * raw line numbers only from text-region locations and drops the base branch for pre-commit
 * findings. An IllegalArgumentException from any of these steps makes it log and return empty, and
 * extractFindings uses this to skip such DTOs.
 */
package com.melnevo.ide.commons.findings;

import com.google.common.base.Preconditions;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.precommit.PreCommitUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/** Utility methods needed to operate on {@link Finding} and {@link TrackedFinding}. */
public class FindingUtils {

	private static final Logger LOGGER = LogManager.getLogger(FindingUtils.class);

	/**
	 * Besides the mapping and path checks, the Finding constructor's non-negative line check also
	 * surfaces here as IllegalArgumentException and yields empty. A null id, message, group,
	 * category or type ID raises NullPointerException in that constructor, which is not caught.
	 */
	public static Optional<Finding> extractFinding(TrackedFinding findingDto, String baseBranch,
			ResourceReference localReference,
			RemoteResourceReference remoteReference) {

		LOGGER.traceEntry(null, findingDto, baseBranch, localReference, remoteReference);

		try {
			String id = findingDto.getId();
			EAssessment assessment = extractAssessmentFromColor(findingDto.getAssessment());
			String message = findingDto.getMessage();
			String group = findingDto.getGroupName();
			String category = findingDto.getCategoryName();
			String typeId = findingDto.getTypeId();
			// A path mismatch throws IllegalArgumentException, so the finding is discarded by the
			// catch below.
			ElementLocation location = checkLocation(findingDto.getLocation(), remoteReference);

			int firstLine = Finding.NO_LINE;
			int lastLine = Finding.NO_LINE;
			if (location instanceof TextRegionLocation) {
				TextRegionLocation textRegion = (TextRegionLocation) location;
				firstLine = textRegion.getRawStartLine();
				lastLine = textRegion.getRawEndLine();
			}

			// Overwriting the parameter makes getBaseBranch() of the result return an empty
			// Optional.
			if (PreCommitUtils.isPreCommitBranch(findingDto.getBirthCommit())) {
				// Pre-commit findings carry no base branch
				baseBranch = null;
			}

			Finding finding = new Finding(id, assessment, message, group, category, typeId, baseBranch, firstLine,
					lastLine, localReference, remoteReference);
			return LOGGER.traceExit(Optional.of(finding));
		} catch (IllegalArgumentException e) {
			LOGGER.catching(e);
			LOGGER.warn("Could not extract finding from DTO: {}", findingDto);
			return LOGGER.traceExit(Optional.empty());
		}
	}

	/**
	 * Output order follows the input list, and DTOs rejected by extractFinding are left out, noted
	 * only by its warning log.
	 */
	public static List<Finding> extractFindings(List<TrackedFinding> findings, String baseBranch,
			ResourceReference localResource, RemoteResourceReference remoteResource) {
		List<Finding> extractedFindings = new ArrayList<>();
		for (TrackedFinding findingDto : findings) {
			FindingUtils.extractFinding(findingDto, baseBranch, localResource, remoteResource)
					.ifPresent(extractedFindings::add);

		}
		return extractedFindings;
	}

	/**
	 * Only RED and YELLOW map to an assessment; null or any other colour throws
	 * IllegalArgumentException, so extractFinding skips that finding.
	 */
	private static EAssessment extractAssessmentFromColor(ETrafficLightColor colorAssessment) {
		Preconditions.checkArgument(colorAssessment != null, "Null assessment");
		switch (colorAssessment) {
			case RED:
				return EAssessment.RED;
			case YELLOW:
				return EAssessment.YELLOW;
			default:
				throw new IllegalArgumentException("Unexpected assessment: " + colorAssessment); //$NON-NLS-1$
		}
	}

	private static ElementLocation checkLocation(ElementLocation location, RemoteResourceReference remoteReference) {
		// The DTO's path is converted to the UniformPath type before the equals check, since the
		// remote reference already holds one.
		UniformPath actualUniformPath = UniformPathCompatibilityUtil.convert(location.getUniformPath());
		UniformPath expectedUniformPath = remoteReference.getUniformPath();
		Preconditions.checkArgument(actualUniformPath.equals(expectedUniformPath), "Expected uniform path %s but was %s",
				expectedUniformPath, actualUniformPath);
		return location;
	}

}
