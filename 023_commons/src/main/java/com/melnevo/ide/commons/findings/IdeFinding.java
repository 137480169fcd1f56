package com.melnevo.ide.commons.findings;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSortedSet;
import com.melnevo.ide.commons.model.IdeCommit;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.util.JsonUtils;
import com.melnevo.ide.commons.util.lang.IdeToStringHelpers;

import java.io.IOException;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.checkerframework.checker.interning.qual.Interned;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The data model of the findings we receive from Melnevo.
 */
public final class IdeFinding implements IIdeIdentifiableFinding {

	/** The ID of the finding. */
	@JsonProperty
	private final String id;

	/** The evaluation outcome. */
	@JsonProperty
	private final EAssessment assessment;

	/** The finding message. */
	@JsonProperty
	private final String message;

	/**
	 * The name of the group. This is interned as many findings belong to the same group and thus interning avoids
	 * storing the name many times.
	 */
	@JsonProperty
	private final @Interned String group;

	/**
	 * The name of the category. This is interned as many findings belong to the same category and thus interning avoids
	 * storing the name many times.
	 */
	@JsonProperty
	private final @Interned String category;

	/** The type ID of the finding. */
	@JsonProperty
	private final String typeId;

	/**
	 * The commit at which we saw the finding for the first time. This is either a commit as chosen by the user if
	 * opening an older local commit (historical commit analysis) or typically a pre-commit state.
	 */
	@JsonProperty
	public final IdeCommit birthCommit;

	/**
	 * The branch selected by the user in Melnevo. Note that the {@link #birthCommit} may lie on a different branch
	 * than this one.
	 */
	@JsonProperty
	private final @Nullable String baseBranch;

	/** The reference to the local resource. */
	@JsonProperty
	private final ResourceReference localResource;

	/** The reference to the Melnevo resource. */
	@JsonProperty
	private final RemoteResourceReference remoteResource;

	/** The line range to be used to for the marker and jumping to (primary location). */
	@JsonProperty
	private final IdeLineRange primaryLineRange;

	/** The secondary line ranges for highlighting. */
	@JsonProperty
	private final ImmutableSortedSet<IdeLineRange> secondaryLineRanges;

	/** The finding flagging branch if the finding was from a non-production commit e.g., pre-commit) */
	@JsonProperty
	private final @Nullable String findingFlaggingBranch;

	/** The sibling locations of the finding in other files. */
	@JsonProperty
	private final ImmutableList<IdeSiblingLocation> siblingLocations;

	/**
	 * Every field except baseBranch, findingFlaggingBranch and siblingLocations is required, and a
	 * null one throws NullPointerException. secondaryLineRanges must be non-null as well, because
	 * copyOf does not accept null.
	 */
	@JsonCreator
	public IdeFinding(@JsonProperty String id, @JsonProperty EAssessment assessment, @JsonProperty String message,
					  @JsonProperty String group, @JsonProperty String category, @JsonProperty String typeId,
					  @JsonProperty IdeCommit birthCommit, @JsonProperty @Nullable String baseBranch,
					  @JsonProperty ResourceReference localResource, @JsonProperty RemoteResourceReference remoteResource,
					  @JsonProperty IdeLineRange primaryLineRange, @JsonProperty Collection<IdeLineRange> secondaryLineRanges,
					  @JsonProperty @Nullable String findingFlaggingBranch, @JsonProperty @Nullable List<IdeSiblingLocation> siblingLocations) {
		this.id = Objects.requireNonNull(id);
		this.assessment = Objects.requireNonNull(assessment);
		this.message = Objects.requireNonNull(message);
		// The null check runs before intern(). Interning lets findings with the same group share
		// one string instance. equals still compares by value, so interning saves memory but does
		// not change equality.
		this.group = Objects.requireNonNull(group).intern();
		this.category = Objects.requireNonNull(category).intern();
		this.typeId = Objects.requireNonNull(typeId);
		this.birthCommit = Objects.requireNonNull(birthCommit);
		this.baseBranch = baseBranch;
		this.localResource = Objects.requireNonNull(localResource);
		this.remoteResource = Objects.requireNonNull(remoteResource);
		this.primaryLineRange = Objects.requireNonNull(primaryLineRange);
		// Sorts by IdeLineRange natural order (first line, then last line) and collapses ranges
		// that compare equal. For example, input (5,7), (3,3), (5,7) is stored as {(3,3), (5,7)}.
		this.secondaryLineRanges = ImmutableSortedSet.copyOf(secondaryLineRanges);
		this.findingFlaggingBranch = findingFlaggingBranch;
		// A missing sibling list in the JSON becomes an empty list, so the getter never returns
		// null. An absent list and an empty list are therefore equal after construction.
		this.siblingLocations = ImmutableList.copyOf(Objects.requireNonNullElse(siblingLocations, List.of()));
	}

	@Override
	public String getId() {
		return id;
	}

	public EAssessment getAssessment() {
		return assessment;
	}

	public String getMessage() {
		return message;
	}

	public String getGroup() {
		return group;
	}

	public String getCategory() {
		return category;
	}

	public String getTypeId() {
		return typeId;
	}

	public IdeCommit getBirthCommit() {
		return birthCommit;
	}

	public Optional<String> getBaseBranch() {
		return Optional.ofNullable(baseBranch);
	}

	public ResourceReference getLocalResource() {
		return localResource;
	}

	@Override
	public RemoteResourceReference getRemoteResource() {
		return remoteResource;
	}

	public IdeLineRange getPrimaryLineRange() {
		return primaryLineRange;
	}

	public ImmutableSortedSet<IdeLineRange> getSecondaryLineRanges() {
		return secondaryLineRanges;
	}

	public ImmutableList<IdeSiblingLocation> getSiblingLocations() {
		return siblingLocations;
	}

	/**
	 * Returns the line ranges to highlight.
	 * <p>
	 * This lists the primary and secondary locations that are specified. If none of them is specified, a single
	 * unspecified line range is returned.
	 */
	public ImmutableSortedSet<IdeLineRange> getHighlightedLineRanges() {
		// The primary range is merged into the same sorted set, so a secondary range equal to it
		// appears only once. Unspecified ranges are dropped. For example, primary (0,0) with
		// secondaries (5,7) and (3,3) gives {(3,3), (5,7)}.
		ImmutableSortedSet<IdeLineRange> specifiedLineRanges = Stream.concat(Stream.of(primaryLineRange),
						secondaryLineRanges.stream()).filter(IdeLineRange::isSpecified)
				.collect(ImmutableSortedSet.toImmutableSortedSet(Comparator.naturalOrder()));
		if (!specifiedLineRanges.isEmpty()) {
			return specifiedLineRanges;
		}
		// The result is never empty, so callers may call first() without checking.
		return ImmutableSortedSet.of(IdeLineRange.unspecified());
	}

	/**
	 * Returns the line range to jump to.
	 * <p>
	 * This means that even if the primary location is unspecified, we may return a secondary location if it is
	 * specified. In the worst case, we return an unspecified line range.
	 */
	public IdeLineRange getJumpLineRange() {
		// A specified primary range wins even when a secondary range starts earlier in the file.
		if (primaryLineRange.isSpecified()) {
			return primaryLineRange;
		}
		ImmutableSortedSet<IdeLineRange> highlightedLineRanges = getHighlightedLineRanges();
		if (!highlightedLineRanges.isEmpty()) {
			// This is the earliest specified secondary range. When no range is specified, it is
			// the unspecified placeholder.
			return highlightedLineRanges.first();
		}
		return IdeLineRange.unspecified();
	}

	public static Predicate<IdeFinding> hasAssessment(EAssessment assessment) {
		return finding -> finding.getAssessment() == assessment;
	}

	@Override
	public boolean equals(@Nullable Object other) {
		if (this == other) {
			return true;
		}
		if (other == null || getClass() != other.getClass()) {
			return false;
		}
		IdeFinding that = (IdeFinding) other;
		// Every field takes part in equality. Keep this list in step with hashCode.
		return Objects.equals(id, that.id) && assessment == that.assessment &&
				Objects.equals(message, that.message) && Objects.equals(group, that.group)
				&& Objects.equals(category, that.category) && Objects.equals(typeId,
				that.typeId) && Objects.equals(birthCommit, that.birthCommit)
				&& Objects.equals(baseBranch, that.baseBranch) && Objects.equals(localResource, that.localResource)
				&& Objects.equals(remoteResource, that.remoteResource) && Objects.equals(primaryLineRange,
				that.primaryLineRange) && Objects.equals(secondaryLineRanges, that.secondaryLineRanges)
				&& Objects.equals(siblingLocations, that.siblingLocations)
				&& Objects.equals(findingFlaggingBranch, that.findingFlaggingBranch);
	}

	/**
	 * IOException is rethrown as AssertionError, so callers never handle a checked exception here.
	 */
	public static String toJson(IdeFinding finding) {
		try {
			return JsonUtils.serialize(finding);
		} catch (IOException e) {
			// Improbable to happen
			throw new AssertionError(e);
		}
	}

	public static IdeFinding fromJson(String json) {
		try {
			// Input that fails to parse also surfaces as AssertionError, which is an Error rather
			// than a checked exception.
			return JsonUtils.deserializeFromJsonStrict(json, IdeFinding.class);
		} catch (IOException e) {
			// Improbable to happen
			throw new AssertionError(e);
		}
	}

	public Optional<String> getFindingFlaggingBranch() {
		return Optional.ofNullable(findingFlaggingBranch);
	}

	public boolean isPreCommitOnly() {
		// This is decided only from birthCommit. baseBranch and findingFlaggingBranch are not
		// consulted.
		return PreCommitUtils.isPreCommitBranch(birthCommit);
	}

	@Override
	public int hashCode() {
		// This must hash the same fields that equals compares.
		return Objects.hash(id, assessment, message, group, category, typeId, birthCommit, baseBranch, localResource,
				remoteResource, primaryLineRange, secondaryLineRanges, siblingLocations, findingFlaggingBranch);
	}

	@Override
	public String toString() {
		return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
	}

}
