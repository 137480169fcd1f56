package com.melnevo.ide.commons.findings;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableSortedSet;
import com.melnevo.commons.lang.ToStringHelpers;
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
 * Represents a finding in Melnevo.
 * <p>
 * Comprises information on the location, message, etc. of a finding, i.e.
 * either a (current) warning, finding, code smell, etc. for a file in the
 * current revision or a white/finding list entry representing such a thing
 * (which can be flagged as a false positive, intentional or tolerated).
 * <p>
 * Immutable.
 */
public final class Finding {

	/**
	 * These keys are used both on the fields and on the creator parameters. Renaming one changes
	 * the JSON format that toJson writes and fromJson reads, so both places must stay in sync.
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

	/** The Melnevo finding ID. */
	@JsonProperty(ID_PROPERTY)
	private final String id;

	/** The assessment of the finding as a {@link EAssessment}. */
	@JsonProperty(ASSESSMENT_PROPERTY)
	private final EAssessment assessment;

	/** The finding message to display (as computed by Melnevo). */
	@JsonProperty(MESSAGE_PROPERTY)
	private final String message;

	/** The group ID of the finding. */
	@JsonProperty(GROUP_PROPERTY)
	private final String group;

	/** The category name of the finding. */
	@JsonProperty(CATEGORY_PROPERTY)
	private final String category;

	/** The type ID of the finding. */
	@JsonProperty(TYPE_ID_PROPERTY)
	private final String typeId;

	/**
	 * The base branch from which the current branch was forked. This is
	 * <code>null</code> if the code is on a base line (i.e., if it was committed
	 * to the base branch).
	 */
	@JsonProperty(BASE_BRANCH_PROPERTY)
	private final String baseBranch;

	/** The local resource this finding applies to. */
	@JsonProperty(LOCAL_RESOURCE_PROPERTY)
	private final ResourceReference localResource;

	/** The remote resource this finding applies to. */
	@JsonProperty(REMOTE_RESOURCE_PROPERTY)
	private final RemoteResourceReference remoteResource;

	/** The primary location of this finding in the file. May be {@linkplain LineRange#unspecified() unspecified}. */
	@JsonProperty(PRIMARY_LINE_RANGE_PROPERTY)
	private final LineRange primaryLineRange;

	/** The secondary locations of this finding in the file. May be empty. */
	@JsonProperty(SECONDARY_LINE_RANGES_PROPERTY)
	private final ImmutableSortedSet<LineRange> secondaryLineRanges;

	/**
	 * Every argument except baseBranch must be non-null, otherwise a NullPointerException is
	 * thrown. The secondary ranges are copied into a set sorted by LineRange.compareTo, so
	 * duplicates collapse and input order is lost. For example, [10-12, 3-4, 10-12] becomes {3-4,
	 * 10-12}.
	 */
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
			@JsonProperty(SECONDARY_LINE_RANGES_PROPERTY) Collection<LineRange> secondaryLineRanges) {
		this.id = Objects.requireNonNull(id);
		this.assessment = Objects.requireNonNull(assessment);
		this.message = Objects.requireNonNull(message);
		this.group = Objects.requireNonNull(group);
		this.category = Objects.requireNonNull(category);
		this.typeId = Objects.requireNonNull(typeId);
		// Null is allowed here and is the only nullable field; getBaseBranch wraps it in an
		// Optional.
		this.baseBranch = baseBranch;
		this.localResource = Objects.requireNonNull(localResource);
		this.remoteResource = Objects.requireNonNull(remoteResource);
		this.primaryLineRange = Objects.requireNonNull(primaryLineRange);
		this.secondaryLineRanges = ImmutableSortedSet.copyOf(secondaryLineRanges);
	}

	/** Returns the Melnevo finding ID. */
	public String getId() {
		return id;
	}

	/** Returns the {@link EAssessment} assessment of this finding. */
	public EAssessment getAssessment() {
		return assessment;
	}

	/** Returns the finding message. */
	public String getMessage() {
		return message;
	}

	/** Returns the group ID of this finding. */
	public String getGroup() {
		return group;
	}

	/** Returns the category name of this finding. */
	public String getCategory() {
		return category;
	}

	/** Returns the type ID of this finding. */
	public String getTypeId() {
		return typeId;
	}

	/**
	 * Returns the base branch from which this finding's branch was forked, or <code>empty</code> if this derives from a base line (see {@link
	 * #baseBranch}).
	 */
	public Optional<String> getBaseBranch() {
		return Optional.ofNullable(baseBranch);
	}

	/** Returns the local resource this finding applies to. */
	public ResourceReference getLocalResource() {
		return localResource;
	}

	/** Returns the remote resource this finding applies to. */
	public RemoteResourceReference getRemoteResource() {
		return remoteResource;
	}

	/** Returns the primary location of this finding . May be {@linkplain LineRange#unspecified() unspecified}. */
	public LineRange getPrimaryLineRange() {
		return primaryLineRange;
	}

	/** Returns the secondary locations of this finding. May be empty. */
	public ImmutableSortedSet<LineRange> getSecondaryLineRanges() {
		return secondaryLineRanges;
	}

	/**
	 * Returns the line ranges to highlight in the source code.
	 * <p>
	 * This is a concatenation of {@link #getPrimaryLineRange()} and {@link #getSecondaryLineRanges()} restricted to
	 * {@linkplain LineRange#isSpecified() specified} line ranges. If there is no specified line range, this
	 * will contain only {@link LineRange#unspecified()}.
	 */
	public ImmutableSortedSet<LineRange> getHighlightedLineRanges() {
		// The primary and secondary ranges are merged into one sorted set, so a secondary equal to
		// the primary appears only once. For example, primary unspecified with secondaries 10-12
		// and 3-4 gives {3-4, 10-12}.
		ImmutableSortedSet<LineRange> specifiedLineRanges = Stream
				.concat(Stream.of(primaryLineRange), secondaryLineRanges.stream())
				.filter(LineRange::isSpecified)
				.collect(ImmutableSortedSet.toImmutableSortedSet(Comparator.naturalOrder()));
		if (!specifiedLineRanges.isEmpty()) {
			return specifiedLineRanges;
		}
		// Callers always get at least one element, so first() on the result never fails.
		return ImmutableSortedSet.of(LineRange.unspecified());
	}

	/**
	 * Returns the line range to jump to when selecting this finding.
	 */
	public LineRange getJumpLineRange() {
		// A specified primary range wins even if a secondary range starts earlier.
		if (primaryLineRange.isSpecified()) {
			return primaryLineRange;
		}
		// Without a primary range, this is the earliest specified secondary range. If none is
		// specified, it is the unspecified range.
		ImmutableSortedSet<LineRange> highlightedLineRanges = getHighlightedLineRanges();
		if (!highlightedLineRanges.isEmpty()) {
			return highlightedLineRanges.first();
		}
		return LineRange.unspecified();
	}

	/**
	 * Returns a predicate that tests whether a finding list entry has the given
	 * assessment.
	 */
	public static Predicate<Finding> hasAssessment(EAssessment assessment) {
		// Identity comparison is fine because EAssessment values are enum constants.
		return finding -> finding.getAssessment() == assessment;
	}

	/**
	 * Returns the JSON representation of the given finding.
	 */
	public static String toJson(Finding finding) {
		// The JSON keys come from the @JsonProperty names above, which fromJson relies on.
		return JsonUtils.serializeToJSON(finding);
	}

	/**
	 * Parses the finding from the given JSON representation.
	 *
	 * @see #toJson(Finding)
	 */
	public static Finding fromJson(String json) throws IOException {
		// SolmeRioException is rethrown as IOException, so callers handle a single checked exception
		// type.
		try {
			return JsonUtils.deserializeFromJson(json, Finding.class);
		} catch (SolmeRioException e) {
			throw new IOException(e);
		}
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (other == null) {
			return false;
		}
		if (getClass() != other.getClass()) {
			return false;
		}
		Finding that = (Finding) other;
		// All fields take part, including the nullable baseBranch. Two findings with the same id
		// but different locations or assessments are therefore not equal.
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
				&& Objects.equals(secondaryLineRanges, that.secondaryLineRanges);
	}

	@Override
	public int hashCode() {
		// Uses exactly the fields compared in equals, keeping hashCode consistent with it.
		return Objects.hash(id, assessment, message, group, category, typeId, baseBranch, localResource, remoteResource, primaryLineRange, secondaryLineRanges);
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
