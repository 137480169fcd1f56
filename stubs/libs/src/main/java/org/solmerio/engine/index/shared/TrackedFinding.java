// Stand-in for the maker's library class org.solmerio.engine.index.shared.TrackedFinding (not served by any
// registry): only the members this project calls.
package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * A finding tracked by the server across commits. As JSON: {@code id, typeId, groupName, categoryName, message,
 * assessment, birth, death, location, secondaryLocations}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE,
		isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class TrackedFinding {

	@JsonProperty("id")
	private final String id;

	@JsonProperty("typeId")
	private final String typeId;

	@JsonProperty("groupName")
	private final String groupName;

	@JsonProperty("categoryName")
	private final String categoryName;

	@JsonProperty("message")
	private final String message;

	@JsonProperty("assessment")
	private final @Nullable ETrafficLightColor assessment;

	@JsonProperty("birth")
	private final CommitDescriptor birth;

	@JsonProperty("death")
	private final @Nullable CommitDescriptor death;

	@JsonProperty("location")
	private final ElementLocation location;

	@JsonProperty("secondaryLocations")
	private final List<ElementLocation> secondaryLocations;

	/** Creates a finding; missing secondary locations become an empty list. */
	@JsonCreator
	public TrackedFinding(@JsonProperty("id") String id, @JsonProperty("typeId") String typeId,
			@JsonProperty("groupName") String groupName, @JsonProperty("categoryName") String categoryName,
			@JsonProperty("message") String message,
			@JsonProperty("assessment") @Nullable ETrafficLightColor assessment,
			@JsonProperty("birth") CommitDescriptor birth, @JsonProperty("death") @Nullable CommitDescriptor death,
			@JsonProperty("location") ElementLocation location,
			@JsonProperty("secondaryLocations") @Nullable List<ElementLocation> secondaryLocations) {
		this.id = id;
		this.typeId = typeId;
		this.groupName = groupName;
		this.categoryName = categoryName;
		this.message = message;
		this.assessment = assessment;
		this.birth = birth;
		this.death = death;
		this.location = location;
		this.secondaryLocations = Objects.requireNonNullElse(secondaryLocations, List.of());
	}

	/** Returns the finding id. */
	public String getId() {
		return id;
	}

	/** Returns the id of the finding type. */
	public String getTypeId() {
		return typeId;
	}

	/** Returns the message. */
	public String getMessage() {
		return message;
	}

	/** Returns the assessment color, null if none was sent. */
	public @Nullable ETrafficLightColor getAssessment() {
		return assessment;
	}

	/** Returns the commit that introduced the finding. */
	public CommitDescriptor getBirthCommit() {
		return birth;
	}

	/** Returns the primary location. */
	public ElementLocation getLocation() {
		return location;
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this).add("id", id).add("typeId", typeId).add("assessment", assessment)
				.add("message", message).add("location", location).add("birth", birth).toString();
	}
}
