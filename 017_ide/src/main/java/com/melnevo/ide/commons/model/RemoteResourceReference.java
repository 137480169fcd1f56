package com.melnevo.ide.commons.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.ide.commons.lang.IdeToStringHelpers;
import com.melnevo.ide.config.path.CodePath;

import java.net.URI;
import java.text.ParseException;
import java.util.Objects;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A reference to a file or folder inside a Melnevo project. It consists of:
 * <ul>
 * <li>A server URL: http(s)://example.com/project
 * <li>A Melnevo project ID: {@code melnevo-commit}
 * <li>An optional branch name: {@code master}
 * <li>A code path: {@code com/example/SomeFile.java}
 * <li>A flag indicating if the code path is a file or folder: {@code true}
 * </ul>
 */
@SuppressWarnings("checkstyle:JavadocVariable")
public final class RemoteResourceReference {

	private static final String SERVER_URI_PROPERTY = "serverUrl";
	private static final String MELNEVO_PROJECT_PROPERTY = "melnevoProject";
	private static final String BRANCH_PROPERTY = "branch";
	private static final String CODE_PATH_PROPERTY = "codePath";
	private static final String IS_FOLDER_PROPERTY = "isFolder";

	/** The server URL. */
	@JsonProperty(SERVER_URI_PROPERTY)
	private final URI serverUrl;

	/** The Melnevo project. */
	@JsonProperty(MELNEVO_PROJECT_PROPERTY)
	private final String melnevoProject;

	/** The branch of the resource, or null if none is given. */
	@JsonProperty(BRANCH_PROPERTY)
	private final @Nullable String branch;

	/** The code path of the resource. */
	@JsonProperty(CODE_PATH_PROPERTY)
	private final CodePath codePath;

	/** Whether the resource is a folder or a file. */
	@JsonProperty(IS_FOLDER_PROPERTY)
	private final boolean isFolder;

	/**
	 * Creates a reference to a file at the given path inside a Melnevo project
	 * on the given branch.
	 */
	public static RemoteResourceReference forFile(URI serverUrl, String melnevoProject, @Nullable String branch,
			CodePath codePath) {
		return new RemoteResourceReference(serverUrl, melnevoProject, branch, codePath, false);
	}

	/**
	 * Creates a reference to a file at the path given as a Unix-style string.
	 * See {@link #forFile(URI, String, String, CodePath)}.
	 */
	public static RemoteResourceReference forFile(URI serverUrl, String melnevoProject, @Nullable String branch,
			String codePath) {
		try {
			return forFile(serverUrl, melnevoProject, branch, CodePath.parse(codePath));
		} catch (ParseException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Creates a reference to a folder at the given path inside a Melnevo
	 * project on the given branch.
	 */
	public static RemoteResourceReference forFolder(URI serverUrl, String melnevoProject, @Nullable String branch,
			CodePath codePath) {
		return new RemoteResourceReference(serverUrl, melnevoProject, branch, codePath, true);
	}

	/**
	 * Creates a reference to a folder at the path given as a Unix-style string.
	 * See {@link #forFolder(URI, String, String, CodePath)}.
	 */
	public static RemoteResourceReference forFolder(URI serverUrl, String melnevoProject, @Nullable String branch,
			String codePath) {
		try {
			return forFolder(serverUrl, melnevoProject, branch, CodePath.parse(codePath));
		} catch (ParseException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Creates a reference from the given properties.
	 */
	@JsonCreator
	private RemoteResourceReference(
			@JsonProperty(SERVER_URI_PROPERTY)
					URI serverUrl,
			@JsonProperty(MELNEVO_PROJECT_PROPERTY)
					String melnevoProject,
			@JsonProperty(BRANCH_PROPERTY)
					@Nullable String branch,
			@JsonProperty(CODE_PATH_PROPERTY)
					CodePath codePath,
			@JsonProperty(IS_FOLDER_PROPERTY)
					boolean isFolder) {
		this.serverUrl = Objects.requireNonNull(serverUrl);
		this.melnevoProject = Objects.requireNonNull(melnevoProject);
		this.branch = branch;
		this.codePath = Objects.requireNonNull(codePath);
		this.isFolder = isFolder;
	}

	/** Copies this resource reference with a different branch name. */
	public RemoteResourceReference withNewBranch(String newBranchName) {
		if (isFolder()) {
			return forFolder(getServerUrl(), getMelnevoProject(), newBranchName, getCodePath());
		} else {
			return forFile(getServerUrl(), getMelnevoProject(), newBranchName, getCodePath());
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

	public CodePath getCodePath() {
		return codePath;
	}

	public boolean isFolder() {
		return isFolder;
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
		return Objects.equals(serverUrl, that.serverUrl) &&
				Objects.equals(melnevoProject, that.melnevoProject) &&
				Objects.equals(branch, that.branch) &&
				Objects.equals(codePath, that.codePath) &&
				isFolder == that.isFolder;
	}

	@Override
	public int hashCode() {
		return Objects.hash(serverUrl, melnevoProject, branch, codePath, isFolder);
	}

	@Override
	public String toString() {
		return IdeToStringHelpers.toReflectiveStringHelper(this)
				.toString();
	}

}
