/*
 * Jackson builds each finding of a response through the annotated constructor, matching arguments
 * by property name. Version67DtoConversionUtils then reads the package-private fields directly to
 * build an IDE finding. Only the secondary locations are normalized on the way in; every other
 * value is stored as received, so missing properties stay null.
 */
package com.melnevo.ide.commons.client.impl.v67.dtos;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.ide.commons.client.impl.DtoBase;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Used for deserialization of pre-commit call responses to get Findings.
 */
public class TrackedFinding67Dto extends DtoBase {

	/**
	 * These JSON keys are shared by the field annotations and the constructor parameters, so
	 * changing one renames the property for both reading and writing.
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

	@JsonProperty(ID_PROPERTY)
	final String id;

	@JsonProperty(BIRTH_PROPERTY)
	final CommitDescriptor67Dto birth;

	/**
	 * Null when the JSON carries no death commit; Version67DtoConversionUtils does not read it.
	 */
	@JsonProperty(DEATH_PROPERTY)
	final @Nullable CommitDescriptor67Dto death;

	@JsonProperty(TYPE_ID_PROPERTY)
	final String typeId;

	@JsonProperty(LOCATION_PROPERTY)
	final ElementLocation67Dto location;

	@JsonProperty(GROUP_NAME_PROPERTY)
	final String groupName;

	@JsonProperty(CATEGORY_NAME_PROPERTY)
	final String categoryName;

	@JsonProperty(MESSAGE_PROPERTY)
	final String message;

	/**
	 * The assessment of the finding ({@code RED} or {@code YELLOW}).
	 */
	@JsonProperty(ASSESSMENT_PROPERTY)
	final @Nullable String assessment;

	/** The secondary locations of the finding; empty if none were given. */
	@JsonProperty(SECONDARY_LOCATIONS_PROPERTY)
	final @Nullable List<ElementLocation67Dto> secondaryLocations;

	/** Constructor for JSON deserialization. */
	@JsonCreator
	public TrackedFinding67Dto(
			@JsonProperty(GROUP_NAME_PROPERTY) String groupName,
			@JsonProperty(CATEGORY_NAME_PROPERTY) String categoryName,
			@JsonProperty(MESSAGE_PROPERTY) String message,
			@JsonProperty(LOCATION_PROPERTY) ElementLocation67Dto location,
			@JsonProperty(ID_PROPERTY) String id,
			@JsonProperty(TYPE_ID_PROPERTY) String typeId,
			@JsonProperty(BIRTH_PROPERTY) CommitDescriptor67Dto birth,
			@JsonProperty(DEATH_PROPERTY) CommitDescriptor67Dto death,
			@JsonProperty(ASSESSMENT_PROPERTY) String assessment,
			@JsonProperty(SECONDARY_LOCATIONS_PROPERTY) List<ElementLocation67Dto> secondaryLocations) {
		// Parameter order differs from field order; Jackson binds by property name, so reordering
		// parameters changes nothing on the wire.
		this.id = id;
		this.birth = birth;
		this.death = death;
		this.typeId = typeId;
		this.location = location;
		this.groupName = groupName;
		this.categoryName = categoryName;
		this.message = message;
		this.assessment = assessment;
		// A missing or null list becomes an empty list, so the converter can iterate it without a
		// null check.
		this.secondaryLocations = Objects.requireNonNullElse(secondaryLocations, Collections.emptyList());
	}

}
