/*
 * Holds one tracked finding as read from JSON and converts lists of them into IdeTrackedFinding
 * objects. Jackson builds instances through the annotated constructor. convertToIdeFindings then
 * maps each entry through fromTrackedFinding67Dto, which maps the assessment, parses the primary
 * path, converts the birth commit and line ranges, keeps only secondary locations in the primary
 * file and drops sibling locations whose path cannot be parsed. An assessment other than RED or
 * YELLOW, or an unparseable primary or secondary path, ends the conversion with an
 * IllegalArgumentException.
 */
package com.melnevo.ide.commons.client.impl.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.ide.commons.findings.EAssessment;
import com.melnevo.ide.commons.findings.IdeLineRange;
import com.melnevo.ide.commons.findings.IdeTrackedFinding;
import com.melnevo.ide.commons.model.IdeCommit;
import com.melnevo.ide.config.path.CodePath;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;

public class TrackedFinding67Dto extends DtoBase {

	private static final Logger LOGGER = LogManager.getLogger(TrackedFinding67Dto.class);

	/**
	 * These names are shared by the field annotations and the constructor parameters, so both
	 * directions of JSON mapping use the same keys.
	 */
	private static final String ID_PROPERTY = "id";
	private static final String BIRTH_PROPERTY = "birth";
	private static final String DEATH_PROPERTY = "death";
	private static final String LOCATION_PROPERTY = "location";
	private static final String GROUP_NAME_PROPERTY = "groupName";
	private static final String CATEGORY_NAME_PROPERTY = "categoryName";
	private static final String MESSAGE_PROPERTY = "message";
	private static final String ASSESSMENT_PROPERTY = "assessment";
	private static final String TYPE_ID_PROPERTY = "typeId";
	private static final String SECONDARY_LOCATIONS_PROPERTY = "secondaryLocations";
	private static final String SIBLING_LOCATIONS_PROPERTY = "siblingLocations";

	@JsonProperty(ID_PROPERTY)
	final String id;
	@JsonProperty(BIRTH_PROPERTY)
	final CommitDescriptor16Dto birth;
	@JsonProperty(DEATH_PROPERTY)
	final @Nullable CommitDescriptor16Dto death;

	@JsonProperty(TYPE_ID_PROPERTY)
	final String typeId;
	@JsonProperty(LOCATION_PROPERTY)
	final ElementLocation10Dto location;
	@JsonProperty(GROUP_NAME_PROPERTY)
	final String groupName;
	@JsonProperty(CATEGORY_NAME_PROPERTY)
	final String categoryName;
	@JsonProperty(MESSAGE_PROPERTY)
	final String message;
	/**
	 * The raw string is kept here; extractAssessmentFromColor later maps it to EAssessment and
	 * accepts only RED or YELLOW.
	 */
	@JsonProperty(ASSESSMENT_PROPERTY)
	final @Nullable String assessment;
	@JsonProperty(SECONDARY_LOCATIONS_PROPERTY)
	final List<ElementLocation10Dto> secondaryLocations;
	@JsonProperty(SIBLING_LOCATIONS_PROPERTY)
	final List<ElementLocation10Dto> siblingLocations;

	@JsonCreator
	public TrackedFinding67Dto(
			@JsonProperty(GROUP_NAME_PROPERTY) String groupName,
			@JsonProperty(CATEGORY_NAME_PROPERTY) String categoryName,
			@JsonProperty(MESSAGE_PROPERTY) String message,
			@JsonProperty(LOCATION_PROPERTY) ElementLocation10Dto location,
			@JsonProperty(ID_PROPERTY) String id,
			@JsonProperty(TYPE_ID_PROPERTY) String typeId,
			@JsonProperty(BIRTH_PROPERTY) CommitDescriptor16Dto birth,
			@JsonProperty(DEATH_PROPERTY) @Nullable CommitDescriptor16Dto death,
			@JsonProperty(ASSESSMENT_PROPERTY) @Nullable String assessment,
			@JsonProperty(SECONDARY_LOCATIONS_PROPERTY) @Nullable List<ElementLocation10Dto> secondaryLocations,
			@JsonProperty(SIBLING_LOCATIONS_PROPERTY) @Nullable List<ElementLocation10Dto> siblingLocations) {

		this.id = id;
		this.birth = birth;
		this.death = death;
		this.typeId = typeId;
		this.location = location;
		this.groupName = groupName;
		this.categoryName = categoryName;
		this.message = message;
		this.assessment = assessment;
		// A missing or null list property becomes an empty list, so the extract methods below can
		// loop over it without a null check.
		this.secondaryLocations = Objects.requireNonNullElse(secondaryLocations, Collections.emptyList());
		this.siblingLocations = Objects.requireNonNullElse(siblingLocations, Collections.emptyList());
	}

	/** Converts the supplied {@link List} of {@link TrackedFinding67Dto}s to {@link IdeTrackedFinding}s. */
	public static List<IdeTrackedFinding> convertToIdeFindings(@Nullable List<? extends TrackedFinding67Dto> findings) {
		// A null input list gives an empty result rather than an exception.
		if (findings == null) {
			return Collections.emptyList();
		}

		// Output order matches input order, one IdeTrackedFinding per DTO; an exception from any
		// single finding is not caught here, so it aborts the whole list.
		List<IdeTrackedFinding> ideFindings = new ArrayList<>(findings.size());
		for (TrackedFinding67Dto finding : findings) {
			ideFindings.add(fromTrackedFinding67Dto(finding));
		}
		return ideFindings;
	}

	private static IdeTrackedFinding fromTrackedFinding67Dto(TrackedFinding67Dto trackedFinding) {
		try {
			String id = trackedFinding.id;
			// This runs first, so an unknown assessment fails before any path is parsed.
			EAssessment assessment = extractAssessmentFromColor(trackedFinding.assessment);
			String message = trackedFinding.message;
			String groupName = trackedFinding.groupName;
			String categoryName = trackedFinding.categoryName;
			String typeId = trackedFinding.typeId;
			IdeCommit birth = CommitDescriptor16Dto.convertToIdeCommit(trackedFinding.birth);
			// The primary path has to be parsed before the secondary locations, because each of
			// them is compared against it.
			CodePath primaryCodePath = CodePath.parse(trackedFinding.location.uniformPath());
			IdeLineRange primaryLineRange = ElementLocation10Dto.convertToIdeLineRange(trackedFinding.location);

			List<IdeLineRange> secondaryLineRanges = extractSecondaryLineRanges(trackedFinding.secondaryLocations,
					primaryCodePath);
			List<IdeTrackedFinding.RawSiblingLocation> siblingLocations =
					extractSiblingLocations(trackedFinding.siblingLocations);
			return new IdeTrackedFinding(id, assessment, message, groupName, categoryName, typeId, birth,
					primaryCodePath, primaryLineRange, secondaryLineRanges, siblingLocations);
		} catch (ParseException e) {
			// A ParseException from the primary path or from any secondary path is rethrown
			// unchecked, so callers of convertToIdeFindings see an IllegalArgumentException.
			throw new IllegalArgumentException(e);
		}
	}

	private static List<IdeLineRange> extractSecondaryLineRanges(
			List<ElementLocation10Dto> secondaryLocations,
			CodePath primaryCodePath) throws ParseException {
		List<IdeLineRange> secondaryLineRanges = new ArrayList<>(secondaryLocations.size());
		for (ElementLocation10Dto secondaryLocation : secondaryLocations) {
			CodePath secondaryCodePath = CodePath.parse(secondaryLocation.uniformPath());
			// Only line ranges are kept for secondary locations, and they belong to the primary
			// file. For example, with primary a/B.java, a secondary location in a/C.java is logged
			// and skipped, while one in a/B.java is kept.
			if (!secondaryCodePath.equals(primaryCodePath)) {
				LOGGER.debug(
						"Could not import secondary location of finding in {} because secondary location {} is in another file. " +
								"Ignoring the secondary location.", primaryCodePath, secondaryCodePath);
				continue;
			}
			secondaryLineRanges.add(ElementLocation10Dto.convertToIdeLineRange(secondaryLocation));
		}
		return secondaryLineRanges;
	}

	private static List<IdeTrackedFinding.RawSiblingLocation> extractSiblingLocations(
			List<ElementLocation10Dto> siblingLocations) {
		List<IdeTrackedFinding.RawSiblingLocation> rawSiblingLocations = new ArrayList<>(siblingLocations.size());
		for (ElementLocation10Dto siblingLocation : siblingLocations) {
			// Unlike secondary paths, a bad sibling path is caught per entry, so only that sibling
			// is dropped while the others and the finding itself survive; siblings may lie in any
			// file because each keeps its own CodePath.
			try {
				CodePath siblingCodePath = CodePath.parse(siblingLocation.uniformPath());
				rawSiblingLocations.add(new IdeTrackedFinding.RawSiblingLocation(siblingCodePath,
						ElementLocation10Dto.convertToIdeLineRange(siblingLocation)));
			} catch (ParseException e) {
				LOGGER.debug("Skipping sibling with unparseable uniform path '{}': {}",
						siblingLocation.uniformPath(), e.getMessage());
			}
		}
		return rawSiblingLocations;
	}

	private static EAssessment extractAssessmentFromColor(@Nullable String colorAssessment) {
		// Calling equals on the constant makes a null assessment fall through to the exception
		// instead of causing a NullPointerException, so null and any value such as GREEN both
		// throw.
		if ("RED".equals(colorAssessment)) {
			return EAssessment.RED;
		} else if ("YELLOW".equals(colorAssessment)) {
			return EAssessment.YELLOW;
		} else {
			throw new IllegalArgumentException("Unexpected assessment: " + colorAssessment);
		}
	}
}
