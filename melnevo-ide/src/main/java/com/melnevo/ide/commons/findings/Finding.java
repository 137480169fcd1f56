package com.melnevo.ide.commons.findings;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableSortedSet;
import com.melnevo.ide.commons.lang.ToStringHelpers;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.model.ResourceReference;

import java.io.IOException;
import java.util.Collection;
import java.util.Comparator;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;

/**
 * The information for a finding needed by the IDE plugins
 */
@SuppressWarnings("checkstyle:HiddenField")
public final class Finding implements IIdeIdentifiableFinding {

	/**
	 * These names are the JSON keys for both the fields and the constructor parameters. Renaming
	 * one means JSON written by toJson before the rename no longer maps onto the constructor.
	 */
	private static final String ID_PROPERTY = "id";
	private static final String ASSESSMENT_PROPERTY = "assessment";
	private static final String MESSAGE_PROPERTY = "message";
	private static final String GROUP_PROPERTY = "group";
	private static final String CATEGORY_PROPERTY = "category";
	private static final String TYPE_ID_PROPERTY = "typeId";
	private static final String BASE_BRANCH_PROPERTY = "baseBranch";
	private static final String LOCAL_RESOURCE_PROPERTY = "localResource";
	private static final String REMOTE_RESOURCE_PROPERTY = "remoteResource";
	private static final String PRIMARY_LINE_RANGE_PROPERTY = "primaryLineRange";
	private static final String SECONDARY_LINE_RANGES_PROPERTY = "secondaryLineRanges";
	private static final String FINDING_FLAGGING_BRANCH_PROPERTY = "findingFlaggingBranch";
	private static final String IS_PRE_COMMIT_FINDING_PROPERTY = "isPreCommitFinding";

	/** Unique ID of the finding in Melnevo. */
	@JsonProperty(ID_PROPERTY)
	private final String id;

	/** The assessment of the finding, e.g. red or yellow. */
	@JsonProperty(ASSESSMENT_PROPERTY)
	private final EAssessment assessment;

	/** The message of the finding. */
	@JsonProperty(MESSAGE_PROPERTY)
	private final String message;

	/**
	 * The group of the finding, as configured in the Melnevo configuration.
	 */
	@JsonProperty(GROUP_PROPERTY)
	private final String group;

	/**
	 * The category of the finding, e.g. “Readability”, as configured in the
	 * Melnevo configuration.
	 */
	@JsonProperty(CATEGORY_PROPERTY)
	private final String category;

	/** The ID of the type of the finding. */
	@JsonProperty(TYPE_ID_PROPERTY)
	private final String typeId;

	/** The base branch of this finding, otherwise null.*/
	@JsonProperty(BASE_BRANCH_PROPERTY)
	private final String baseBranch;

	/** The {@link ResourceReference} of this finding. */
	@JsonProperty(LOCAL_RESOURCE_PROPERTY)
	private final ResourceReference localResource;

	/** The {@link RemoteResourceReference} of this finding. */
	@JsonProperty(REMOTE_RESOURCE_PROPERTY)
	private final RemoteResourceReference remoteResource;

	/**
	 * The primary line range of this finding. May be unspecified, if the finding
	 * does not specify any primary line range.
	 */
	@JsonProperty(PRIMARY_LINE_RANGE_PROPERTY)
	private final LineRange primaryLineRange;

	/** The secondary line ranges, may be without any elements. */
	@JsonProperty(SECONDARY_LINE_RANGES_PROPERTY)
	private final ImmutableSortedSet<LineRange> secondaryLineRanges;

	/** The branch the finding was flagged in. */
	@JsonProperty(FINDING_FLAGGING_BRANCH_PROPERTY)
	private final String findingFlaggingBranch;

	/** Whether the finding was found in a pre-commit snapshot. */
	@JsonProperty(IS_PRE_COMMIT_FINDING_PROPERTY)
	private final boolean isPreCommitFinding;

	/** Main constructor to fill in all values. */
	@JsonCreator
	public Finding(
			@JsonProperty(ID_PROPERTY) String id,
			@JsonProperty(ASSESSMENT_PROPERTY) EAssessment assessment,
			@JsonProperty(MESSAGE_PROPERTY) String message,
			@JsonProperty(GROUP_PROPERTY) String group,
			@JsonProperty(CATEGORY_PROPERTY) String category,
			@JsonProperty(TYPE_ID_PROPERTY) String typeId,
			@JsonProperty(BASE_BRANCH_PROPERTY) String baseBranch,
			@JsonProperty(LOCAL_RESOURCE_PROPERTY) ResourceReference localResource,
			@JsonProperty(REMOTE_RESOURCE_PROPERTY) RemoteResourceReference remoteResource,
			@JsonProperty(PRIMARY_LINE_RANGE_PROPERTY) LineRange primaryLineRange,
			@JsonProperty(SECONDARY_LINE_RANGES_PROPERTY) Collection<LineRange> secondaryLineRanges,
			@JsonProperty(FINDING_FLAGGING_BRANCH_PROPERTY) String findingFlaggingBranch,
			@JsonProperty(IS_PRE_COMMIT_FINDING_PROPERTY) boolean isPreCommitFinding) {
		this.id = Objects.requireNonNull(id);
		this.assessment = Objects.requireNonNull(assessment);
		this.message = Objects.requireNonNull(message);
		this.group = Objects.requireNonNull(group);
		this.category = Objects.requireNonNull(category);
		this.typeId = Objects.requireNonNull(typeId);
		// Only the base branch and the flagging branch may be null; every other reference field is
		// required and rejected here when null.
		this.baseBranch = baseBranch;
		this.localResource = Objects.requireNonNull(localResource);
		this.remoteResource = Objects.requireNonNull(remoteResource);
		this.primaryLineRange = Objects.requireNonNull(primaryLineRange);
		// Copies into a sorted set ordered by LineRange's natural order, so later changes to the
		// caller's collection don't affect this finding. Ranges that compare as equal are kept
		// once. A null collection or a null element fails here.
		this.secondaryLineRanges = ImmutableSortedSet.copyOf(secondaryLineRanges);
		// Stored as given and returned as is by its getter, so callers must handle null here,
		// unlike getBaseBranch.
		this.findingFlaggingBranch = findingFlaggingBranch;
		this.isPreCommitFinding = isPreCommitFinding;
	}

	@Override
	public String getId() {
		return id;
	}

	/** Returns the assessment of the finding. */
	public EAssessment getAssessment() {
		return assessment;
	}

	/** Returns the message of the finding. */
	public String getMessage() {
		return message;
	}

	/** Returns the group of the finding. */
	public String getGroup() {
		return group;
	}

	/** Returns the category of the finding. */
	public String getCategory() {
		return category;
	}

	/** Returns the type ID of the finding. */
	public String getTypeId() {
		return typeId;
	}

	/** Returns the base branch of the finding, if any. */
	public Optional<String> getBaseBranch() {
		return Optional.ofNullable(baseBranch);
	}

	/** Returns the {@link ResourceReference} of this finding. */
	public ResourceReference getLocalResource() {
		return localResource;
	}

	@Override
	public RemoteResourceReference getRemoteResource() {
		return remoteResource;
	}

	public LineRange getPrimaryLineRange() {
		return primaryLineRange;
	}

	/**
	 * The set is immutable, so it can be handed out without copying.
	 */
	public ImmutableSortedSet<LineRange> getSecondaryLineRanges() {
		return secondaryLineRanges;
	}

	/**
	 * Returns the {@link LineRange}s that should be highlighted in the editor. This
	 * contains the primary line range and all secondary line ranges that are
	 * specified. If not any line range is specified, {@link LineRange#unspecified}
	 * is returned.
	 */
	public ImmutableSortedSet<LineRange> getHighlightedLineRanges() {
		// The primary range joins the secondary ones in one sorted set, so it may not come first,
		// and a secondary range equal to it appears only once. Unspecified ranges are dropped
		// before sorting.
		ImmutableSortedSet<LineRange> specifiedLineRanges = Stream
				.concat(Stream.of(primaryLineRange), secondaryLineRanges.stream()).filter(LineRange::isSpecified)
				.collect(ImmutableSortedSet.toImmutableSortedSet(Comparator.naturalOrder()));
		if (!specifiedLineRanges.isEmpty()) {
			return specifiedLineRanges;
		}
		// Never returns an empty set; callers can always take the first element.
		return ImmutableSortedSet.of(LineRange.unspecified());
	}

	/**
	 * Returns the line-range to jump to initially in the editor for a file. In
	 * cases when the primary line range is specified, then that is returned.
	 * Otherwise the first highlighted line range is returned.
	 */
	public LineRange getJumpLineRange() {
		// The primary range wins even when a secondary range sorts before it.
		if (primaryLineRange.isSpecified()) {
			return primaryLineRange;
		}

		// Reached only when the primary range is unspecified, so this is the lowest specified
		// secondary range, or the unspecified placeholder if there is none.
		ImmutableSortedSet<LineRange> highlightedLineRanges = getHighlightedLineRanges();
		if (!highlightedLineRanges.isEmpty()) {
			return highlightedLineRanges.first();
		}
		return LineRange.unspecified();
	}

	/**
	 * Returns a predicate that tests whether a finding has a given assessment.
	 */
	public static Predicate<Finding> hasAssessment(EAssessment expectedAssessment) {
		// Enum constants are compared by identity. A null argument matches no finding because
		// assessment is never null.
		return finding -> finding.getAssessment() == expectedAssessment;
	}

	/**
	 * Serializes the given {@link Finding} instance to JSON.
	 */
	public static String toJson(Finding finding) {
		return JsonUtils.serializeToJSON(finding);
	}

	/**
	 * De-Serializes the given JSON string back into a {@link Finding} instance.
	 */
	public static Finding fromJson(String json) throws IOException {
		// Wraps the library exception so callers deal with a single IOException type.
		try {
			return JsonUtils.deserializeFromJson(json, Finding.class);
		} catch (SolmeRioException e) {
			throw new IOException(e);
		}
	}

	/** Returns the branch the finding was flagged in. */
	public String getFindingFlaggingBranch() {
		return findingFlaggingBranch;
	}

	/** Whether the finding was found in a pre-commit snapshot. */
	public boolean isPreCommitFinding() {
		return isPreCommitFinding;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (other == null) {
			return false;
		}
		// The class is final, so this is equivalent to an instanceof check.
		if (getClass() != other.getClass()) {
			return false;
		}

		Finding that = (Finding) other;

		// Compares every field, not just the ID. Two findings with the same ID but a different
		// assessment or flagging branch are unequal.
		return Objects.equals(id, that.id)
				&& assessment == that.assessment
				&& Objects.equals(message, that.message)
				&& Objects.equals(group, that.group)
				&& Objects.equals(category, that.category)
				&& Objects.equals(typeId, that.typeId)
				&& Objects.equals(baseBranch, that.baseBranch)
				&& Objects.equals(localResource, that.localResource)
				&& Objects.equals(remoteResource, that.remoteResource)
				&& Objects.equals(primaryLineRange, that.primaryLineRange)
				&& Objects.equals(secondaryLineRanges, that.secondaryLineRanges)
				&& Objects.equals(findingFlaggingBranch, that.findingFlaggingBranch)
				&& isPreCommitFinding == that.isPreCommitFinding;
	}

	@Override
	public int hashCode() {
		// Hashes exactly the fields compared in equals; keep both lists in sync.
		return Objects.hash(id, assessment, message, group, category, typeId, baseBranch, localResource, remoteResource, primaryLineRange, secondaryLineRanges, findingFlaggingBranch, isPreCommitFinding);
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
