package com.melnevo.ide.commons.findings;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.melnevo.commons.lang.ToStringHelpers;
import com.melnevo.ide.commons.mappings.IMappedResourceReference;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.model.ResourceReference;

import java.io.IOException;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;

/** Finding DTO. */
public final class Finding implements IMappedResourceReference {

	/**
	 * These constants name the JSON keys for both the field annotations and the creator
	 * parameters. Changing one changes the serialized format, and previously written JSON no
	 * longer reads back.
	 */
	private static final String ID_PROPERTY = "id";

	private static final String ASSESSMENT_PROPERTY = "assessment";

	protected static final String MESSAGE_PROPERTY = "message";

	protected static final String GROUP_PROPERTY = "group";

	protected static final String CATEGORY_PROPERTY = "category";

	protected static final String TYPE_ID_PROPERTY = "typeId";

	protected static final String FIRST_LINE_PROPERTY = "firstLine";

	protected static final String LAST_LINE_PROPERTY = "lastLine";

	protected static final String BASE_BRANCH_PROPERTY = "baseBranch";

	protected static final String LOCAL_RESOURCE_PROPERTY = "localResource";

	protected static final String REMOTE_RESOURCE_PROPERTY = "remoteResource";

	/** Value expressing that the first line or last line property of a finding is not set. */
	public static final int NO_LINE = 0;

	/** Unique ID in all findings. */
	@JsonProperty(ID_PROPERTY)
	private final String id;

	/** The finding's assessment. */
	@JsonProperty(ASSESSMENT_PROPERTY)
	private final EAssessment assessment;

	/** The message displayed to the user. */
	@JsonProperty(MESSAGE_PROPERTY)
	private final String message;

	/** The group in which this finding is placed. */
	@JsonProperty(GROUP_PROPERTY)
	private final String group;

	/** The category the finding falls into. */
	@JsonProperty(CATEGORY_PROPERTY)
	private final String category;

	/** The type ID of the finding. */
	@JsonProperty(TYPE_ID_PROPERTY)
	private final String typeId;

	/** The line number of the line where the finding starts. */
	@JsonProperty(FIRST_LINE_PROPERTY)
	private final int firstLine;

	/** The line number of the line where the finding ends. */
	@JsonProperty(LAST_LINE_PROPERTY)
	private final int lastLine;

	/** The branch on which this finding existed before any local changes. */
	@JsonProperty(BASE_BRANCH_PROPERTY)
	private final String baseBranch;

	/** The local resource on which this finding occurred. */
	@JsonProperty(LOCAL_RESOURCE_PROPERTY)
	private final ResourceReference localResource;

	/** The remote resource on which this finding occurred. */
	@JsonProperty(REMOTE_RESOURCE_PROPERTY)
	private final RemoteResourceReference remoteResource;

	/**
	 * Jackson also builds instances through this constructor, so JSON with a negative line fails
	 * with IllegalArgumentException. JSON missing any reference other than baseBranch fails with
	 * NullPointerException. FindingUtils.extractFinding catches only the former, so a negative
	 * line makes it skip the finding instead of propagating.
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
			@JsonProperty(FIRST_LINE_PROPERTY) int firstLine,
			@JsonProperty(LAST_LINE_PROPERTY) int lastLine,
			@JsonProperty(LOCAL_RESOURCE_PROPERTY) ResourceReference localResource,
			@JsonProperty(REMOTE_RESOURCE_PROPERTY) RemoteResourceReference remoteResource
	) {
		// Zero is allowed because it is NO_LINE. The line checks run before any field is assigned,
		// so a bad line always fails before the null checks do.
		Preconditions.checkArgument(firstLine >= 0, "First line must be non-negative: %s", firstLine);
		Preconditions.checkArgument(lastLine >= 0, "Last line must be non-negative: %s", lastLine);

		this.id = Objects.requireNonNull(id);
		this.assessment = Objects.requireNonNull(assessment);
		this.message = Objects.requireNonNull(message);
		this.group = Objects.requireNonNull(group);
		this.category = Objects.requireNonNull(category);
		this.typeId = Objects.requireNonNull(typeId);
		this.firstLine = firstLine;
		this.lastLine = lastLine;
		// baseBranch is the only reference that may be null. Null means the finding existed on the
		// base commit, and getBaseBranch reports this as an empty Optional.
		this.baseBranch = baseBranch;
		this.localResource = Objects.requireNonNull(localResource);
		this.remoteResource = Objects.requireNonNull(remoteResource);
	}

	/**
	 * Returns the UID.
	 */
	public String getId() {
		return id;
	}

	/**
	 * Returns the assessment.
	 */
	public EAssessment getAssessment() {
		return assessment;
	}

	/**
	 * Returns the finding's message.
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * Returns the group.
	 */
	public String getGroup() {
		return group;
	}

	/**
	 * Returns the category.
	 */
	public String getCategory() {
		return category;
	}

	/**
	 * Returns the type ID.
	 */
	public String getTypeId() {
		return typeId;
	}

	/**
	 * Returns the first line number of this finding, or {@link #NO_LINE} if it is not set.
	 *
	 * @see #NO_LINE
	 */
	public int getFirstLine() {
		return firstLine;
	}

	/**
	 * Returns the last line number of this finding, or {@link #NO_LINE} if it is not set.
	 *
	 * @see #NO_LINE
	 */
	public int getLastLine() {
		return lastLine;
	}

	/**
	 * Returns the branch on which this finding existed before any local changes. If this optional is not present, the
	 * finding existed on the base commit.
	 */
	public Optional<String> getBaseBranch() {
		return Optional.ofNullable(baseBranch);
	}

	@Override
	public ResourceReference getLocalResource() {
		return localResource;
	}

	@Override
	public RemoteResourceReference getRemoteResource() {
		return remoteResource;
	}

	/** Returns a predicate which matches findings with the given assessment. */
	public static Predicate<Finding> hasAssessment(EAssessment assessment) {
		// An identity comparison is enough because EAssessment values are enum constants. A null
		// argument matches no finding, since the constructor rejects a null assessment.
		return finding -> finding.getAssessment() == assessment;
	}

	/** Returns JSON representation of this object. */
	public String toJson() {
		return JsonUtils.serializeToJSON(this);
	}

	/** Converts the given JSON representation to a {@link Finding} instance. */
	public static Finding fromJson(String json) throws IOException {
		// SolmeRioException is wrapped so that callers of fromJson handle only IOException.
		try {
			return JsonUtils.deserializeFromJson(json, Finding.class);
		} catch (SolmeRioException e) {
			throw new IOException(e);
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}

		if (o == null) {
			return false;
		}

		if (getClass() != o.getClass()) {
			return false;
		}

		Finding that = (Finding) o;
		// Every field takes part, including lines, base branch and both resources. Two findings
		// with the same id but shifted lines are therefore not equal.
		return Objects.equals(this.id, that.id) &&
				this.assessment == that.assessment &&
				Objects.equals(this.message, that.message) &&
				Objects.equals(this.group, that.group) &&
				Objects.equals(this.category, that.category) &&
				Objects.equals(this.typeId, that.typeId) &&
				this.firstLine == that.firstLine &&
				this.lastLine == that.lastLine &&
				Objects.equals(this.baseBranch, that.baseBranch) &&
				Objects.equals(this.localResource, that.localResource) &&
				Objects.equals(this.remoteResource, that.remoteResource);
	}

	@Override
	public int hashCode() {
		// This hashes exactly the fields that equals compares, which keeps equal findings in the
		// same hash bucket. Any field added to equals must be added here too.
		return Objects.hash(id, assessment, message, group, category, typeId, baseBranch, firstLine, lastLine,
				localResource, remoteResource);
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
