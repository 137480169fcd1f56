/*
 * Turns one finding object from the server's JSON into a field-per-property DTO and converts lists
 * of these DTOs into IdeTrackedFinding objects. Jackson builds each instance through the
 * @JsonCreator constructor, matching JSON keys to parameters by the shared property-name
 * constants. convertToIdeFindings passes each DTO to fromTrackedFinding67Dto, which maps the color
 * assessment, converts the birth commit, parses the primary path and keeps only secondary
 * locations that lie in the same file as the primary one. A ParseException or an unknown
 * assessment becomes an IllegalArgumentException, which aborts the whole list conversion.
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

/** Contains a finding as received from Melnevo. */
public class TrackedFinding67Dto extends DtoBase {

	private static final Logger LOGGER = LogManager.getLogger(TrackedFinding67Dto.class);

	/**
	 * Each constant is used both on a field and on the matching constructor parameter, so the JSON
	 * key for serialization and for creation stays the same.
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

	/** ID of the entity. */
	@JsonProperty(ID_PROPERTY)
	final String id;

	/** When the entity came into existence for the first time. */
	@JsonProperty(BIRTH_PROPERTY)
	final CommitDescriptor16Dto birth;

	/** When the entity ceased to exist. */
	@JsonProperty(DEATH_PROPERTY)
	final @Nullable CommitDescriptor16Dto death;

	/** The check that was executed. */
	@JsonProperty(TYPE_ID_PROPERTY)
	final String typeId;

	/** What element this finding belongs to */
	@JsonProperty(LOCATION_PROPERTY)
	final ElementLocation10Dto location;

	/** Group of the finding. */
	@JsonProperty(GROUP_NAME_PROPERTY)
	final String groupName;

	/** Category of the finding. */
	@JsonProperty(CATEGORY_NAME_PROPERTY)
	final String categoryName;

	/** Message describing the finding. */
	@JsonProperty(MESSAGE_PROPERTY)
	final String message;

	/** Assessment of the finding as a color name. */
	@JsonProperty(ASSESSMENT_PROPERTY)
	final @Nullable String assessment;

	/** Secondary locations of this finding. */
	@JsonProperty(SECONDARY_LOCATIONS_PROPERTY)
	final @Nullable List<ElementLocation10Dto> secondaryLocations;

	@JsonCreator
	public TrackedFinding67Dto(@JsonProperty(GROUP_NAME_PROPERTY) String groupName,
			@JsonProperty(CATEGORY_NAME_PROPERTY) String categoryName,
			@JsonProperty(MESSAGE_PROPERTY) String message, @JsonProperty(LOCATION_PROPERTY) ElementLocation10Dto location,
			@JsonProperty(ID_PROPERTY) String id, @JsonProperty(TYPE_ID_PROPERTY) String typeId,
			@JsonProperty(BIRTH_PROPERTY) CommitDescriptor16Dto birth,
			@JsonProperty(DEATH_PROPERTY) @Nullable CommitDescriptor16Dto death,
			@JsonProperty(ASSESSMENT_PROPERTY) @Nullable String assessment,
			@JsonProperty(SECONDARY_LOCATIONS_PROPERTY) List<ElementLocation10Dto> secondaryLocations) {
		this.id = id;
		this.birth = birth;
		this.death = death;
		this.typeId = typeId;
		this.location = location;
		this.groupName = groupName;
		this.categoryName = categoryName;
		this.message = message;
		this.assessment = assessment;
		// A missing or null secondaryLocations value becomes an empty list, so the conversion loop
		// can iterate over it without a null check.
		this.secondaryLocations = Objects.requireNonNullElse(secondaryLocations, Collections.emptyList());
	}

	/**
	 * A null list yields an empty result; otherwise there is one output per input in the same
	 * order, and the first element that fails to convert throws and discards the rest.
	 */
	public static List<IdeTrackedFinding> convertToIdeFindings(@Nullable List<? extends TrackedFinding67Dto> findings) {
		if (findings == null) {
			return Collections.emptyList();
		}
		List<IdeTrackedFinding> ideFindings = new ArrayList<>(findings.size());
		for (TrackedFinding67Dto finding : findings) {
			ideFindings.add(fromTrackedFinding67Dto(finding));
		}
		return ideFindings;
	}

	private static IdeTrackedFinding fromTrackedFinding67Dto(TrackedFinding67Dto trackedFinding) {
		try {
			String id = trackedFinding.id;
			// Converted first, and it is not covered by the ParseException handler: a null
			// assessment or any color other than RED or YELLOW throws IllegalArgumentException
			// here.
			EAssessment assessment = extractAssessmentFromColor(trackedFinding.assessment);
			String message = trackedFinding.message;
			String groupName = trackedFinding.groupName;
			String categoryName = trackedFinding.categoryName;
			String typeId = trackedFinding.typeId;
			IdeCommit birth = CommitDescriptor16Dto.convertToIdeCommit(trackedFinding.birth);
			// The parsed primary path is both stored in the result and used below as the reference
			// for filtering secondary locations.
			CodePath primaryCodePath = CodePath.parse(trackedFinding.location.uniformPath());
			IdeLineRange primaryLineRange = ElementLocation10Dto.convertToIdeLineRange(trackedFinding.location);
			// The size of secondaryLocations is only an upper bound, because entries in other
			// files are skipped.
			List<IdeLineRange> secondaryLineRanges = new ArrayList<>(trackedFinding.secondaryLocations.size());
			for (ElementLocation10Dto secondaryLocation : trackedFinding.secondaryLocations) {
				CodePath secondaryCodePath = CodePath.parse(secondaryLocation.uniformPath());
				// The result keeps secondary locations only as line ranges, with no path of their
				// own. A range in another file could not be placed, so it is logged and dropped.
				// For example, if the primary path is a/X.java and a secondary path is a/Y.java,
				// that range is omitted.
				if (!secondaryCodePath.equals(primaryCodePath)) {
					LOGGER.warn(
							"Could not import secondary location of finding in {} because secondary location {} is in another file. Ignoring the secondary location.",
							primaryCodePath, secondaryCodePath);
					continue;
				}
				secondaryLineRanges.add(ElementLocation10Dto.convertToIdeLineRange(secondaryLocation));
			}
			return new IdeTrackedFinding(
					id,
					assessment,
					message,
					groupName,
					categoryName,
					typeId,
					birth,
					primaryCodePath,
					primaryLineRange,
					secondaryLineRanges);
		} catch (ParseException e) {
			// The checked ParseException is wrapped in an unchecked exception, which lets
			// convertToIdeFindings keep a signature with no throws clause.
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Matching is exact and case-sensitive. For example, "red" or null reaches the throw.
	 */
	private static EAssessment extractAssessmentFromColor(@Nullable String colorAssessment) {
		if ("RED".equals(colorAssessment)) {
			return EAssessment.RED;
		} else if ("YELLOW".equals(colorAssessment)) {
			return EAssessment.YELLOW;
		}
		throw new IllegalArgumentException("Unexpected assessment: " + colorAssessment);
	}
}
