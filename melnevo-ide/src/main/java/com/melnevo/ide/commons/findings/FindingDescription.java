/*
 * Immutable JSON-mapped pair of a check name and its description, read through the constructor and
 * written from the fields. The constructor rejects null for both values, and equality and hash
 * code use both fields.
 */
package com.melnevo.ide.commons.findings;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.ide.commons.lang.ToStringHelpers;

import java.util.Objects;

/** Melnevo finding description DTO. */
public final class FindingDescription {

	/**
	 * The JSON key is "name" although the field is checkName, so payloads must use "name".
	 */
	private static final String CHECK_NAME_PROPERTY = "name";

	private static final String DESCRIPTION_PROPERTY = "description";

	/** Name of check relating to the finding. */
	@JsonProperty(CHECK_NAME_PROPERTY)
	private final String checkName;

	/** Description for finding. */
	@JsonProperty(DESCRIPTION_PROPERTY)
	private final String description;

	@JsonCreator
	public FindingDescription(
			@JsonProperty(CHECK_NAME_PROPERTY) String checkName,
			@JsonProperty(DESCRIPTION_PROPERTY) String description
	) {
		// Because of these null checks, JSON lacking either property cannot be turned into an
		// instance.
		this.checkName = Objects.requireNonNull(checkName);
		this.description = Objects.requireNonNull(description);
	}

	public String getCheckName() {
		return checkName;
	}

	public String getDescription() {
		return description;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}

		if (o == null) {
			return false;
		}

		// Comparing exact classes rather than using instanceof keeps equals symmetric, and since
		// the class is final the two give the same result here.
		if (getClass() != o.getClass()) {
			return false;
		}
		FindingDescription that = (FindingDescription) o;
		return Objects.equals(this.checkName, that.checkName) && Objects.equals(this.description, that.description);
	}

	@Override
	public int hashCode() {
		return Objects.hash(checkName, description);
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}

}
