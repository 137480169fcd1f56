/*
 * Holds one finding as an immutable value that Jackson writes and reads under the property names
 * declared as constants below, with the annotated constructor as the creator for reading. The
 * constructor rejects null in every field except the two branch names, interns group and category,
 * and copies the line-range and sibling collections into Guava immutable collections, so later
 * changes to the caller's collections do not show through. The highlight and jump ranges are not
 * stored but worked out from primaryLineRange and secondaryLineRanges on each call. toJson and
 * fromJson wrap JsonUtils and turn any IOException into an AssertionError, and equals and hashCode
 * both cover all fourteen fields.
 */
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

/** A finding stripped of irrelevant data. */
public final class IdeFinding implements IIdeIdentifiableFinding {

	/**
	 * Each name is used both on a field and on the matching constructor parameter, so writing and
	 * reading use the same JSON key; changing one constant changes the JSON format in both
	 * directions.
	 */
	private static final String ID_PROPERTY = "id";
	private static final String ASSESSMENT_PROPERTY = "assessment";
	private static final String MESSAGE_PROPERTY = "message";
	private static final String GROUP_PROPERTY = "group";
	private static final String CATEGORY_PROPERTY = "category";
	private static final String TYPE_ID_PROPERTY = "typeId";
	private static final String BIRTH_COMMIT_PROPERTY = "birthCommit";
	private static final String BASE_BRANCH_PROPERTY = "baseBranch";
	private static final String LOCAL_RESOURCE_PROPERTY = "localResource";
	private static final String REMOTE_RESOURCE_PROPERTY = "remoteResource";
	private static final String PRIMARY_LINE_RANGE_PROPERTY = "primaryLineRange";
	private static final String SECONDARY_LINE_RANGES_PROPERTY = "secondaryLineRanges";
	private static final String FINDING_FLAGGING_BRANCH_PROPERTY = "findingFlaggingBranch";
	private static final String SIBLING_LOCATIONS_PROPERTY = "siblingLocations";

	/** The unique ID of this finding. */
	@JsonProperty(ID_PROPERTY)
	private final String id;

	/** The assessment of a finding. */
	@JsonProperty(ASSESSMENT_PROPERTY)
	private final EAssessment assessment;

	/** The displayed message of a finding. */
	@JsonProperty(MESSAGE_PROPERTY)
	private final String message;

	/** The group name of a finding. */
	@JsonProperty(GROUP_PROPERTY)
	private final @Interned String group;

	/** The category name of a finding. */
	@JsonProperty(CATEGORY_PROPERTY)
	private final @Interned String category;

	/** The finding type ID of a finding. */
	@JsonProperty(TYPE_ID_PROPERTY)
	private final String typeId;

	/** The commit in which the finding was introduced. */
	@JsonProperty(BIRTH_COMMIT_PROPERTY)
	public final IdeCommit birthCommit;

	/** The base branch of a finding, or {@code null} if there is none. */
	@JsonProperty(BASE_BRANCH_PROPERTY)
	private final @Nullable String baseBranch;

	/** A reference to a local file system resource. */
	@JsonProperty(LOCAL_RESOURCE_PROPERTY)
	private final ResourceReference localResource;

	/** A reference to the actual server resource. */
	@JsonProperty(REMOTE_RESOURCE_PROPERTY)
	private final RemoteResourceReference remoteResource;

	/** The primary line range a finding is associated with. */
	@JsonProperty(PRIMARY_LINE_RANGE_PROPERTY)
	private final IdeLineRange primaryLineRange;

	/** Secondary line ranges associated to a finding. */
	@JsonProperty(SECONDARY_LINE_RANGES_PROPERTY)
	private final ImmutableSortedSet<IdeLineRange> secondaryLineRanges;

	/** The branch that the finding was deemed relevant on. */
	@JsonProperty(FINDING_FLAGGING_BRANCH_PROPERTY)
	private final @Nullable String findingFlaggingBranch;

	/** Other locations associated to a finding. */
	@JsonProperty(SIBLING_LOCATIONS_PROPERTY)
	private final ImmutableList<IdeSiblingLocation> siblingLocations;

	/**
	 * Jackson passes JSON properties to this constructor by name. Only baseBranch and
	 * findingFlaggingBranch may stay null. A null siblingLocations becomes an empty list, while
	 * secondaryLineRanges has no such default and goes straight to copyOf.
	 */
	@JsonCreator
	public IdeFinding(@JsonProperty(ID_PROPERTY) String id,
					  @JsonProperty(ASSESSMENT_PROPERTY) EAssessment assessment,
					  @JsonProperty(MESSAGE_PROPERTY) String message,
					  @JsonProperty(GROUP_PROPERTY) String group,
					  @JsonProperty(CATEGORY_PROPERTY) String category,
					  @JsonProperty(TYPE_ID_PROPERTY) String typeId,
					  @JsonProperty(BIRTH_COMMIT_PROPERTY) IdeCommit birthCommit,
					  @JsonProperty(BASE_BRANCH_PROPERTY) @Nullable String baseBranch,
					  @JsonProperty(LOCAL_RESOURCE_PROPERTY) ResourceReference localResource,
					  @JsonProperty(REMOTE_RESOURCE_PROPERTY) RemoteResourceReference remoteResource,
					  @JsonProperty(PRIMARY_LINE_RANGE_PROPERTY) IdeLineRange primaryLineRange,
					  @JsonProperty(SECONDARY_LINE_RANGES_PROPERTY) Collection<IdeLineRange> secondaryLineRanges,
					  @JsonProperty(FINDING_FLAGGING_BRANCH_PROPERTY) @Nullable String findingFlaggingBranch,
					  @JsonProperty(SIBLING_LOCATIONS_PROPERTY) @Nullable List<IdeSiblingLocation> siblingLocations) {
		this.id = Objects.requireNonNull(id);
		this.assessment = Objects.requireNonNull(assessment);
		this.message = Objects.requireNonNull(message);
		// The same group name from many findings thus shares one String instance, as the @Interned
		// annotation on the field states.
		this.group = Objects.requireNonNull(group).intern();
		this.category = Objects.requireNonNull(category).intern();
		this.typeId = Objects.requireNonNull(typeId);
		this.birthCommit = Objects.requireNonNull(birthCommit);
		this.baseBranch = baseBranch;
		this.localResource = Objects.requireNonNull(localResource);
		this.remoteResource = Objects.requireNonNull(remoteResource);
		this.primaryLineRange = Objects.requireNonNull(primaryLineRange);
		// The copy is sorted by IdeLineRange's natural order, and ranges that compare as equal are
		// kept only once, so the set can hold fewer ranges than the caller passed in.
		this.secondaryLineRanges = ImmutableSortedSet.copyOf(secondaryLineRanges);
		this.findingFlaggingBranch = findingFlaggingBranch;
		// A missing sibling list is read as empty, so getSiblingLocations never returns null.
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

	/**
	 * baseBranch may be null, so it is returned wrapped in an Optional rather than as a bare
	 * value.
	 */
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
	 * Returns the line ranges for which this finding should be highlighted.
	 * There is always at least one line range; if no range is specified, the
	 * unspecified line range is returned.
	 */
	public ImmutableSortedSet<IdeLineRange> getHighlightedLineRanges() {
		// Joins the primary range with the secondary ranges, drops every unspecified one, then
		// sorts and removes duplicates. For example, an unspecified primary with secondaries 5-7
		// and 2-3 gives {2-3, 5-7}.
		ImmutableSortedSet<IdeLineRange> specifiedLineRanges =
				Stream.concat(Stream.of(primaryLineRange), secondaryLineRanges.stream())
						.filter(IdeLineRange::isSpecified)
						.collect(ImmutableSortedSet.toImmutableSortedSet(Comparator.naturalOrder()));
		if (!specifiedLineRanges.isEmpty()) {
			return specifiedLineRanges;
		}
		// When no range is specified, a one-element set is returned instead of an empty one, so
		// callers can always take first().
		return ImmutableSortedSet.of(IdeLineRange.unspecified());
	}

	/**
	 * Returns the line range to which the "jump to finding" operation should
	 * navigate
	 */
	public IdeLineRange getJumpLineRange() {
		// A specified primary range is used even if a secondary range starts earlier.
		if (primaryLineRange.isSpecified()) {
			return primaryLineRange;
		}
		// Otherwise the smallest highlighted range is used; with the example above this gives 2-3.
		// If no range is specified at all, first() yields the unspecified range that
		// getHighlightedLineRanges returns.
		ImmutableSortedSet<IdeLineRange> highlightedLineRanges = getHighlightedLineRanges();
		if (!highlightedLineRanges.isEmpty()) {
			return highlightedLineRanges.first();
		}
		return IdeLineRange.unspecified();
	}

	/**
	 * Compares the assessments with == because they are enum constants; a null argument matches no
	 * finding, since the field is never null.
	 */
	public static Predicate<IdeFinding> hasAssessment(EAssessment assessment) {
		return finding -> finding.getAssessment() == assessment;
	}

	/**
	 * The IOException is rethrown as an unchecked AssertionError, so callers need no try block but
	 * get an Error if writing fails.
	 */
	public static String toJson(IdeFinding finding) {
		try {
			return JsonUtils.serialize(finding);
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Any IOException from JsonUtils, for example from malformed JSON, also comes back as an
	 * AssertionError, and so does a missing required property, since the constructor then throws.
	 */
	public static IdeFinding fromJson(String json) {
		try {
			return JsonUtils.deserializeFromJsonStrict(json, IdeFinding.class);
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/** The branch that the finding was deemed relevant on. */
	public Optional<String> getFindingFlaggingBranch() {
		return Optional.ofNullable(findingFlaggingBranch);
	}

	/** Whether the finding's birth commit is on a pre-commit branch. */
	public boolean isPreCommitOnly() {
		// Decided solely by the birth commit; the base branch and the flagging branch are not
		// checked.
		return PreCommitUtils.isPreCommitBranch(birthCommit);
	}

	@Override
	public boolean equals(@Nullable Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		IdeFinding finding = (IdeFinding) o;
		// Every field takes part, so two findings with the same id but a different message or line
		// range are not equal. Group and category are compared with equals even though they are
		// interned.
		return Objects.equals(id, finding.id) &&
				assessment == finding.assessment &&
				Objects.equals(message, finding.message) &&
				Objects.equals(group, finding.group) &&
				Objects.equals(category, finding.category) &&
				Objects.equals(typeId, finding.typeId) &&
				Objects.equals(birthCommit, finding.birthCommit) &&
				Objects.equals(baseBranch, finding.baseBranch) &&
				Objects.equals(localResource, finding.localResource) &&
				Objects.equals(remoteResource, finding.remoteResource) &&
				Objects.equals(primaryLineRange, finding.primaryLineRange) &&
				Objects.equals(secondaryLineRanges, finding.secondaryLineRanges) &&
				Objects.equals(siblingLocations, finding.siblingLocations) &&
				Objects.equals(findingFlaggingBranch, finding.findingFlaggingBranch);
	}

	@Override
	public int hashCode() {
		// Hashes the same fields that equals compares, so findings that are equal also have the
		// same hash code.
		return Objects
				.hash(id, assessment, message, group, category, typeId, birthCommit, baseBranch, localResource,
						remoteResource,
						primaryLineRange, secondaryLineRanges, siblingLocations, findingFlaggingBranch);
	}

	@Override
	public String toString() {
		return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
