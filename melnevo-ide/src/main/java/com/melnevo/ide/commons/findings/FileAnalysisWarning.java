package com.melnevo.ide.commons.findings;

import com.melnevo.ide.commons.client.impl.dto.PreCommit3Result87Dto;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.util.lang.IdeToStringHelpers;

import java.util.Objects;
import java.util.Optional;

/**
 * Represents a warning that resulted from the analysis of a source code file.
 */
public final class FileAnalysisWarning {

	private final EWarningType type;

	private final String message;

	/** The file in the local filesystem. */
	private final ResourceReference localResource;

	/** The file on the remote server. */
	private final RemoteResourceReference remoteResource;

	/**
	 * All four arguments are required. A null throws NullPointerException here, so the getters
	 * never return null.
	 */
	public FileAnalysisWarning(EWarningType type, String message, ResourceReference localResource,
			RemoteResourceReference remoteResource) {
		this.type = Objects.requireNonNull(type);
		this.message = Objects.requireNonNull(message);
		this.localResource = Objects.requireNonNull(localResource);
		this.remoteResource = Objects.requireNonNull(remoteResource);
	}

	/** The type of the warning. */
	public EWarningType getType() {
		return this.type;
	}

	public String getMessage() {
		return this.message;
	}

	/**
	 * Reference to the file on the remote server that generated this warning.
	 */
	public RemoteResourceReference getRemoteResource() {
		return this.remoteResource;
	}

	/** Reference to the file in the local filesystem. */
	public ResourceReference getLocalResource() {
		return this.localResource;
	}

	/**
	 * Value equality over all four fields. Two warnings for the same file with the same type and
	 * message are equal, so they collapse in sets.
	 */
	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if ((other == null) || (getClass() != other.getClass())) {
			return false;
		}
		var that = (FileAnalysisWarning) other;
		return Objects.equals(this.type, that.type)
				&& Objects.equals(this.message, that.message)
				&& Objects.equals(this.localResource, that.localResource)
				&& Objects.equals(this.remoteResource, that.remoteResource);
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.type, this.message, this.localResource, this.remoteResource);
	}

	@Override
	public String toString() {
		return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
	}

	/**
	 * An enumeration that describes types of warnings that can occur as FileAnalysisWarnings.
	 */
	public enum EWarningType {
		/**
		 * This warning occurs if the file is excluded by the project configuration from the source code collection and will not be processed.
		 */
		FILE_EXCLUDED;

		/**
		 * Resolved once at class initialization from the toString of the API enum constant, so
		 * matching follows that enum's string form.
		 */
		private static final String API_TYPE_FILE_EXCLUDED =
				PreCommit3Result87Dto.EPrecommit3ErrorType.FILE_EXCLUDED_BY_PROJECT_CONFIGURATION.toString();

		/**
		 * Converts a String value of
		 * {@link com.melnevo.ide.commons.client.impl.dto.PreCommit3Result87Dto.EPrecommit3ErrorType} to a
		 * value in this enum class
		 */
		public static Optional<EWarningType> fromApiTypeString(String apiTypeString) {
			// Only the file-excluded API type maps to a value. Any other string, null included,
			// yields an empty Optional instead of throwing, so callers can skip unknown types.
			if (API_TYPE_FILE_EXCLUDED.equals(apiTypeString)) {
				return Optional.of(FILE_EXCLUDED);
			}

			return Optional.empty();
		}
	}
}
