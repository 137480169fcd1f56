/*
 * Holds a finding located by a CodePath together with its raw sibling locations. Unlike IdeFinding
 * it exposes public final fields, allows a null assessment, and keeps the caller's lists as given
 * without copying them. Identity rests on id alone: equals and hashCode ignore every other field.
 */
package com.melnevo.ide.commons.findings;

import com.melnevo.ide.commons.model.IdeCommit;
import com.melnevo.ide.commons.util.lang.IdeToStringHelpers;
import com.melnevo.ide.config.path.CodePath;

import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;

public class IdeTrackedFinding {

	public final String id;
	public final @Nullable EAssessment assessment;
	public final String message;
	public final String groupName;
	public final String categoryName;

	public final String typeId;

	public final IdeCommit birthCommit;
	public final CodePath codePath;

	public final IdeLineRange primaryLineRange;
	public final List<IdeLineRange> secondaryLineRanges;

	public final List<RawSiblingLocation> siblingLocations;

	/**
	 * Every argument except assessment must be non-null. The two lists are stored by reference, so
	 * later changes the caller makes to them show through in this object.
	 */
	public IdeTrackedFinding(String id, @Nullable EAssessment assessment, String message, String groupName,
			String categoryName, String typeId, IdeCommit birthCommit, CodePath codePath, IdeLineRange primaryLineRange,
			List<IdeLineRange> secondaryLineRanges, List<RawSiblingLocation> siblingLocations) {
		this.id = Objects.requireNonNull(id);
		this.assessment = assessment;
		this.message = Objects.requireNonNull(message);
		this.groupName = Objects.requireNonNull(groupName);
		this.categoryName = Objects.requireNonNull(categoryName);
		this.typeId = Objects.requireNonNull(typeId);
		this.birthCommit = Objects.requireNonNull(birthCommit);
		this.codePath = Objects.requireNonNull(codePath);
		this.primaryLineRange = Objects.requireNonNull(primaryLineRange);
		this.secondaryLineRanges = Objects.requireNonNull(secondaryLineRanges);
		this.siblingLocations = Objects.requireNonNull(siblingLocations);
	}

	/**
	 * A finding's location other than the main location.
	 *
	 * @see IdeSiblingLocation
	 */
	public record RawSiblingLocation(CodePath codePath, IdeLineRange lineRange) {
	}

	@Override
	public boolean equals(@Nullable Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		IdeTrackedFinding that = (IdeTrackedFinding) o;
		// Only the id is compared, so two instances with the same id but a different message or
		// location are equal and take one slot in a set or map.
		return id.equals(that.id);
	}

	@Override
	public int hashCode() {
		// Uses the id only, which keeps the hash code in step with equals.
		return this.id.hashCode();
	}


	@Override
	public String toString() {
		return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
