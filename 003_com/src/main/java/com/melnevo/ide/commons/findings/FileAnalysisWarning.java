package com.melnevo.ide.commons.findings;

import com.melnevo.ide.commons.client.impl.dto.PreCommit3Result87Dto;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.util.lang.IdeToStringHelpers;

import java.util.Objects;
import java.util.Optional;

/**
 * Holds a warning that occurred during analysis of a particular file in Melnevo.
 */
public final class FileAnalysisWarning {

	/**
	 * IDE representation of the warning types returned by Melnevo.
	 */
	public enum EWarningType {
		FILE_EXCLUDED;

		/**
		 * Matching follows the string form of the DTO enum constant, computed once when this enum
		 * is initialized.
		 */
		private static final String API_TYPE_FILE_EXCLUDED = PreCommit3Result87Dto.EPrecommit3ErrorType.FILE_EXCLUDED_BY_PROJECT_CONFIGURATION
				.toString();

		/** Parses the corresponding API type into the enum. */
		public static Optional<EWarningType> fromApiTypeString(String apiTypeString) {
			// A null or unrecognized API type yields an empty Optional instead of throwing, so
			// callers can skip warning types the IDE does not model.
			if (API_TYPE_FILE_EXCLUDED.equals(apiTypeString)) {
				return Optional.of(FILE_EXCLUDED);
			}
			return Optional.empty();
		}
	}

	private final EWarningType type;

	private final String message;

	private final ResourceReference localResource;

	private final RemoteResourceReference remoteResource;

	public FileAnalysisWarning(EWarningType type, String message, ResourceReference localResource,
							   RemoteResourceReference remoteResource) {
		// All four components are mandatory; a null argument throws NullPointerException, so the
		// getters never return null.
		this.type = Objects.requireNonNull(type);
		this.message = Objects.requireNonNull(message);
		this.localResource = Objects.requireNonNull(localResource);
		this.remoteResource = Objects.requireNonNull(remoteResource);
	}

	/** Returns the type of the warning. */
	public EWarningType getType() {
		return type;
	}

	/** Returns a human-readable message describing the warning. */
	public String getMessage() {
		return message;
	}

	/** Returns the Melnevo resource that has been analyzed. */
	public RemoteResourceReference getRemoteResource() {
		return remoteResource;
	}

	/** Returns the local resource that has been analyzed. */
	public ResourceReference getLocalResource() {
		return localResource;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		// Exact class comparison; since the class is final this equals an instanceof check.
		if (other == null || getClass() != other.getClass()) {
			return false;
		}
		FileAnalysisWarning that = (FileAnalysisWarning) other;
		return Objects.equals(type, that.type) && Objects.equals(message, that.message) &&
				Objects.equals(localResource, that.localResource)
				&& Objects.equals(remoteResource, that.remoteResource);
	}

	@Override
	public int hashCode() {
		return Objects.hash(type, message, localResource, remoteResource);
	}

	@Override
	public String toString() {
		return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
