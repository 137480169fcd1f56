package com.melnevo.ide.commons.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.lang.ToStringHelpers;

import java.net.URI;
import java.util.Objects;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * A {@link ResourceReference} fully specified on the Melnevo server.
 * <p>
 * It uniquely identifies a remote code entity - meaning that it can be used when the user provides a link from or to
 * any object in the connected Melnevo instances that represents a file. This may be a file, directory, finding,
 * element or anything else.
 */
@SuppressWarnings("deprecation")
public final class RemoteResourceReference {

	/**
	 * The same constants name the fields and the creator parameters, so serialized names and
	 * deserialized names stay in step.
	 */
	protected static final String SERVER_URI_PROPERTY = "serverUrl";

	protected static final String MELNEVO_PROJECT_PROPERTY = "melnevoProject";

	protected static final String BRANCH_PROPERTY = "branch";

	protected static final String UNIFORM_PATH_PROPERTY = "uniformPath";

	protected static final String IS_FOLDER_PROPERTY = "isFolder";

	/** The URI of melnevo. */
	@JsonProperty(SERVER_URI_PROPERTY)
	private final URI serverUrl;

	/** The melnevo project. */
	@JsonProperty(MELNEVO_PROJECT_PROPERTY)
	private final String melnevoProject;

	/** The branch name. */
	@JsonProperty(BRANCH_PROPERTY)
	private final @Nullable String branch;

	/** The uniform path. */
	@JsonProperty(UNIFORM_PATH_PROPERTY)
	private final UniformPath uniformPath;

	/** Whether the path is a folder or not */
	@JsonProperty(IS_FOLDER_PROPERTY)
	private final boolean isFolder;

	/** Creates a {@link RemoteResourceReference} for a file */
	public static RemoteResourceReference forFile(
			URI serverUrl,
			String melnevoProject,
			@Nullable String branch,
			UniformPath uniformPath
	) {
		// The two factories differ only in the folder flag.
		return new RemoteResourceReference(serverUrl, melnevoProject, branch, uniformPath, false);
	}

	/** Creates a {@link RemoteResourceReference} for a folder */
	public static RemoteResourceReference forFolder(
			URI serverUrl,
			String melnevoProject,
			@Nullable String branch,
			UniformPath uniformPath
	) {
		return new RemoteResourceReference(serverUrl, melnevoProject, branch, uniformPath, true);
	}

	/** Creates a {@link RemoteResourceReference}. */
	@JsonCreator
	private RemoteResourceReference(
			@JsonProperty(SERVER_URI_PROPERTY) URI serverUrl,
			@JsonProperty(MELNEVO_PROJECT_PROPERTY) String melnevoProject,
			@JsonProperty(BRANCH_PROPERTY) @Nullable String branch,
			@JsonProperty(UNIFORM_PATH_PROPERTY) UniformPath uniformPath,
			@JsonProperty(IS_FOLDER_PROPERTY) boolean isFolder
	) {
		// Server URL, project and path are required; the branch alone may be null, and getBranch
		// exposes it as an Optional.
		this.serverUrl = Objects.requireNonNull(serverUrl);
		this.melnevoProject = Objects.requireNonNull(melnevoProject);
		this.branch = branch;
		this.uniformPath = Objects.requireNonNull(uniformPath);
		this.isFolder = isFolder;
		// Because Jackson also goes through this constructor, deserialized references are rejected
		// as well when the path is not a code path.
		if (!uniformPath.isCodePath()) {
			throw new IllegalArgumentException("Not a code resource");
		}
	}

	public URI getServerUrl() {
		return serverUrl;
	}

	public String getMelnevoProject() {
		return melnevoProject;
	}

	public Optional<String> getBranch() {
		return Optional.ofNullable(branch);
	}

	public UniformPath getUniformPath() {
		return uniformPath;
	}

	public boolean isFolder() {
		return isFolder;
	}

	@Override
	public int hashCode() {
		// All five fields take part, matching equals.
		return Objects.hash(serverUrl, melnevoProject, branch, uniformPath, isFolder);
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
		RemoteResourceReference that = (RemoteResourceReference) other;
		// The folder flag is compared too, so a file and a folder with the same path are not
		// equal. The class is final, so the getClass check above behaves like an instanceof test.
		return Objects.equals(serverUrl, that.serverUrl)
				&& Objects.equals(melnevoProject, that.melnevoProject)
				&& Objects.equals(branch, that.branch)
				&& Objects.equals(uniformPath, that.uniformPath)
				&& (isFolder == that.isFolder);
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this)
				.toString();
	}
}
