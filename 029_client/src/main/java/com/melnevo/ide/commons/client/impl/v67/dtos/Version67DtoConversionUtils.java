/*
 * Maps version 6.7 DTOs from the server onto the plugin's IDE findings and pre-commit model
 * through stateless static methods. Finding lists go through convertToIdeFindings, which turns
 * each TrackedFinding67Dto into an IdeTrackedFinding by parsing its paths, mapping the assessment
 * colour and deriving line ranges. The count and pre-commit converters build on that list. A
 * malformed finding throws an unchecked exception that aborts the whole list.
 */
package com.melnevo.ide.commons.client.impl.v67.dtos;

import com.google.common.base.Strings;
import com.melnevo.ide.commons.findings.EAssessment;
import com.melnevo.ide.commons.findings.IdeFindingsWithCount;
import com.melnevo.ide.commons.findings.IdeLineRange;
import com.melnevo.ide.commons.findings.IdePreCommitResult;
import com.melnevo.ide.commons.findings.IdeTrackedFinding;
import com.melnevo.ide.commons.model.IdeCommit;
import com.melnevo.ide.config.path.CodePath;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Contains conversion methods to convert from Version 6.7 DTO objects to the
 * internal plugin representation.
 */
public class Version67DtoConversionUtils {

	private static final Logger LOGGER = LogManager.getLogger(Version67DtoConversionUtils.class);

	/** Converts a {@link FindingsWithCount67Dto} to {@link IdeFindingsWithCount}. */
	public static IdeFindingsWithCount convertToIdeFindingsWithCount(FindingsWithCount67Dto findings) {
		// The total is the size of the converted list, while the three category counts are copied
		// as the server sent them.
		List<IdeTrackedFinding> ideFindings = convertToIdeFindings(findings.findings());
		return new IdeFindingsWithCount(ideFindings, ideFindings.size(),
				findings.nonBlacklistedFindingsCount(),
				findings.toleratedFindingsCount(),
				findings.falsePositivesCount());
	}

	/**
	 * Delegates to convertToIdeFindings, so a result without findings yields an empty list.
	 */
	public static List<IdeTrackedFinding> extractAndConvertIdeFindingsFromPreCommitResult(
			PreCommit3Result67Dto preCommitResult) {
		return convertToIdeFindings(preCommitResult.findings);
	}

	/** Converts a list of {@link TrackedFinding67Dto} to internal findings. */
	public static List<IdeTrackedFinding> convertToIdeFindings(@Nullable List<? extends TrackedFinding67Dto> findings) {
		// A null list yields an empty list instead of failing.
		if (findings == null) {
			return Collections.emptyList();
		}

		List<IdeTrackedFinding> ideFindings = new ArrayList<>(findings.size());
		for (TrackedFinding67Dto finding : findings) {
			ideFindings.add(fromTrackedFinding67Dto(finding));
		}
		return ideFindings;
	}

	/**
	 * Converts a {@link TrackedFinding67Dto} to an {@link IdeTrackedFinding}.
	 * Secondary locations in other files than the primary location are ignored.
	 */
	private static IdeTrackedFinding fromTrackedFinding67Dto(TrackedFinding67Dto trackedFinding) {
		// CodePath.parse throws the checked ParseException; wrapping it as
		// IllegalArgumentException keeps the per-finding loop free of checked exceptions.
		try {
			String id = trackedFinding.id;
			EAssessment assessment = extractAssessmentFromColor(trackedFinding.assessment);
			String message = trackedFinding.message;
			String groupName = trackedFinding.groupName;
			String categoryName = trackedFinding.categoryName;
			String typeId = trackedFinding.typeId;
			IdeCommit birth = extractBirthCommit(trackedFinding.birth);

			CodePath primaryCodePath = CodePath.parse(trackedFinding.location.uniformPath);
			IdeLineRange primaryLineRange = extractLineRangeFromLocation(trackedFinding.location);

			List<IdeLineRange> secondaryLineRanges = new ArrayList<>(trackedFinding.secondaryLocations.size());
			for (ElementLocation67Dto secondaryLocation : trackedFinding.secondaryLocations) {
				CodePath secondaryCodePath = CodePath.parse(secondaryLocation.uniformPath);
				// Example: a primary in src/A.java with a secondary in src/B.java logs a warning
				// and drops that range, while secondaries in src/A.java are kept in their order.
				if (!secondaryCodePath.equals(primaryCodePath)) {
					LOGGER.warn(
							"Could not import secondary location of finding in {} because secondary location {} is in another file. Ignoring the secondary location.",
							primaryCodePath, secondaryCodePath);
					continue;
				}
				secondaryLineRanges.add(extractLineRangeFromLocation(secondaryLocation));
			}

			return new IdeTrackedFinding(id, assessment, message, groupName, categoryName, typeId,
					birth, primaryCodePath, primaryLineRange, secondaryLineRanges);
		} catch (ParseException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Matching is exact and case-sensitive: null, "red" or "GREEN" throw IllegalArgumentException.
	 * That exception is not caught as a ParseException, so it reaches the caller.
	 */
	private static EAssessment extractAssessmentFromColor(@Nullable String colorAssessment) {
		if ("RED".equals(colorAssessment)) {
			return EAssessment.RED;
		} else if ("YELLOW".equals(colorAssessment)) {
			return EAssessment.YELLOW;
		} else {
			throw new IllegalArgumentException("Unexpected assessment: " + colorAssessment);
		}
	}

	private static IdeCommit extractBirthCommit(CommitDescriptor67Dto birth) {
		// Only the branch name and timestamp of the birth commit are kept.
		return IdeCommit.atTimestamp(birth.branchName, birth.timestamp);
	}

	/**
	 * Returns the actual line range or an unspecified range if location does not
	 * contain a positive start and end line.
	 */
	private static IdeLineRange extractLineRangeFromLocation(ElementLocation67Dto location) {
		// Only text-region locations supply lines; any other location gets an unspecified range.
		if (!(location instanceof TextRegionLocation67Dto)) {
			return IdeLineRange.unspecified();
		}
		TextRegionLocation67Dto textRegionLocation = (TextRegionLocation67Dto) location;
		int startLine = textRegionLocation.rawStartLine;
		int endLine = textRegionLocation.rawEndLine;
		if (startLine <= 0 || endLine <= 0) {
			return IdeLineRange.unspecified();
		}
		return IdeLineRange.specified(startLine, endLine);
	}

	public static IdePreCommitResult convertPreCommitResultDto(
			PreCommit3Result67Dto result,
			Collection<CodePath> deletedAndChangedUniformPaths) {
		// A null or empty error gives a pending result keyed by the token, holding the converted
		// findings. Otherwise a finished result carries the error as a global error, and the DTO's
		// findings are not converted. Both branches add the changed and deleted paths.
		if (Strings.isNullOrEmpty(result.error)) {
			return IdePreCommitResult.pending(result.token)
					.addFindings(convertToIdeFindings(result.findings))
					.addGeneralPaths(deletedAndChangedUniformPaths)
					.build();
		} else {
			return IdePreCommitResult.finished()
					.addGlobalError("LEGACY_PRE_COMMIT_ERRORS", result.error, true)
					.addGeneralPaths(deletedAndChangedUniformPaths)
					.build();
		}
	}

}
