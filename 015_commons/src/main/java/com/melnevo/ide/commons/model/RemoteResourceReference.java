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
 * Denotes a reference to a code resource ({@link UniformPath}) on a Melnevo server, on a particular project and on a
 * particular branch.
 * <p>
 * The branch parameter is nullable, such that the HEAD revision is implied.
 */
public final class RemoteResourceReference {

	protected static final String SERVER_URI_PROPERTY = "serverUrl";
	protected static final String MELNEVO_PROJECT_PROPERTY = "melnevoProject";
	protected static final String BRANCH_PROPERTY = "branch";
	protected static final String UNIFORM_PATH_PROPERTY = "uniformPath";
	protected static final String IS_FOLDER_PROPERTY = "isFolder";

	/** The full URL to the Melnevo server (not just the host part). */
	@JsonProperty(SERVER_URI_PROPERTY)
	private final URI serverUrl;

	/** The unique name of the project. */
	@JsonProperty(MELNEVO_PROJECT_PROPERTY)
	private final String melnevoProject;

	/** The name of the Melnevo branch. Null means MASTER or HEAD. */
	@JsonProperty(BRANCH_PROPERTY)
	private final @Nullable String branch;

	/** The unique identifier for this resource. */
	@JsonProperty(UNIFORM_PATH_PROPERTY)
	private final UniformPath uniformPath;

	/** Whether this refers to a folder. */
	@JsonProperty(IS_FOLDER_PROPERTY)
	private final boolean isFolder;

	/** The {@link RemoteResourceReference} pointing to a file. */
	public static RemoteResourceReference forFile(URI serverUrl, String melnevoProject, @Nullable String branch,
			UniformPath uniformPath) {
		return new RemoteResourceReference(serverUrl, melnevoProject, branch, uniformPath, false);
	}

	/** The {@link RemoteResourceReference} pointing to a folder. */
	public static RemoteResourceReference forFolder(URI serverUrl, String melnevoProject, @Nullable String branch,
			UniformPath uniformPath) {
		return new RemoteResourceReference(serverUrl, melnevoProject, branch, uniformPath, true);
	}

	/** Constructor, only accepting code paths. */
	@JsonCreator
	private RemoteResourceReference(@JsonProperty(SERVER_URI_PROPERTY) URI serverUrl,
			@JsonProperty(MELNEVO_PROJECT_PROPERTY) String melnevoProject,
			@JsonProperty(BRANCH_PROPERTY) @Nullable String branch,
			@JsonProperty(UNIFORM_PATH_PROPERTY) UniformPath uniformPath,
			@JsonProperty(IS_FOLDER_PROPERTY) boolean isFolder) {
		// A null server URL, project or path fails here with a NullPointerException, for JSON
		// input too; only the branch may be null.
		this.serverUrl = Objects.requireNonNull(serverUrl);
		this.melnevoProject = Objects.requireNonNull(melnevoProject);
		this.branch = branch;
		this.uniformPath = Objects.requireNonNull(uniformPath);
		this.isFolder = isFolder;
		// The path is checked after the fields are set, but the throw stops the instance from
		// escaping, so every reference holds a code path.
		if (!uniformPath.isCodePath()) {
			throw new IllegalArgumentException("Not a code resource");
		}
	}

	/**
	 * Creates a new {@link RemoteResourceReference} on the given branch using the base of the current reference.
	 *
	 * @param newBranchName The branch name or null to use the HEAD revision.
	 * @return The resulting {@link RemoteResourceReference}.
	 */
	public RemoteResourceReference withNewBranch(String newBranchName) {
		// The folder flag and all other fields are kept and only the branch changes; passing null
		// gives a reference to the HEAD revision.
		if (isFolder()) {
			return forFolder(getServerUrl(), getMelnevoProject(), newBranchName, getUniformPath());
		}
		return forFile(getServerUrl(), getMelnevoProject(), newBranchName, getUniformPath());
	}

	/** The full URL to the Melnevo server (not just the host part). */
	public URI getServerUrl() {
		return serverUrl;
	}

	/** The unique name of the project. */
	public String getMelnevoProject() {
		return melnevoProject;
	}

	/** If the branch is set, returns the branch name, otherwise {@link Optional#empty()}. */
	public Optional<String> getBranch() {
		// A null branch becomes an empty Optional, so callers never receive null.
		return Optional.ofNullable(branch);
	}

	/**
	 * Gets the unique identifier for this resource.
	 */
	public UniformPath getUniformPath() {
		return uniformPath;
	}

	/** Whether this refers to a folder. */
	public boolean isFolder() {
		return isFolder;
	}

	@Override
	public int hashCode() {
		// This uses the same five fields as equals, so both must change together.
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
		// References that differ only in isFolder are not equal, and a null branch only equals
		// another null branch.
		return Objects.equals(serverUrl, that.serverUrl) && Objects.equals(melnevoProject, that.melnevoProject)
				&& Objects.equals(branch, that.branch) && Objects.equals(uniformPath, that.uniformPath)
				&& isFolder == that.isFolder;
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
