package com.melnevo.ide.commons.model;

import com.melnevo.commons.lang.ToStringHelpers;

import java.util.Objects;
import java.util.Optional;

import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Reference to a resource in a Melnevo instance (i.e. a file in a CQ Engine
 * analysis result).
 * <p>
 * A resource is identified by a {@link UniformPath} within the corresponding
 * Melnevo project and branch. Each reference also includes the server ID of
 * the related server configuration.
 */
public final class RemoteResourceReference {

	private final String serverId;

	private final String melnevoProject;

	private final String branch;

	private final UniformPath uniformPath;

	private final boolean isFolder;

	/**
	 * Creates a file reference.
	 */
	public static RemoteResourceReference forFile(String serverId, String melnevoProject, String branch,
			UniformPath uniformPath) {
		return new RemoteResourceReference(serverId, melnevoProject, branch, uniformPath, false);
	}

	/**
	 * Creates a folder reference.
	 */
	public static RemoteResourceReference forFolder(String serverId, String melnevoProject, String branch,
			UniformPath uniformPath) {
		return new RemoteResourceReference(serverId, melnevoProject, branch, uniformPath, true);
	}

	private RemoteResourceReference(String serverId, String melnevoProject, String branch, UniformPath uniformPath,
			boolean isFolder) {
		this.serverId = Objects.requireNonNull(serverId);
		this.melnevoProject = Objects.requireNonNull(melnevoProject);
		// A null branch stands for the default branch of the server configuration. equals and
		// hashCode treat null as a value of its own, so such a reference never equals one that
		// names that branch explicitly.
		this.branch = branch; // Can be null
		this.uniformPath = Objects.requireNonNull(uniformPath);
		this.isFolder = isFolder;

		// This check runs after the null checks, so a null path fails with NullPointerException
		// first. Only paths for which isCodePath is false end up here.
		if (!uniformPath.isCodePath()) {
			throw new IllegalArgumentException("Not a code resource");
		}
	}

	/** The ID of the corresponding server configuration. */
	public String getServerId() {
		return serverId;
	}

	/** The Melnevo project. */
	public String getMelnevoProject() {
		return melnevoProject;
	}

	/**
	 * The branch.
	 * <p>
	 * Can be empty to represent the default branch selected in the
	 * corresponding server configuration.
	 */
	public Optional<String> getBranch() {
		return Optional.ofNullable(branch);
	}

	/** The path to the resource within the Melnevo project. */
	public UniformPath getUniformPath() {
		return uniformPath;
	}

	/**
	 * Whether this resource reference corresponds to a folder. If this is
	 * <code>false</code>, the resource can be a file or not exist at all.
	 */
	public boolean isFolder() {
		return isFolder;
	}

	/**
	 * @see Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// isFolder is part of the identity: a file reference and a folder reference to the same
		// path are never equal.
		return Objects.hash(serverId, melnevoProject, branch, uniformPath, isFolder);
	}

	/**
	 * @see Object#equals(Object)
	 */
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

		// Keep this list of fields in step with hashCode, or equal references could hash
		// differently.
		return Objects.equals(serverId, that.serverId) && Objects.equals(melnevoProject, that.melnevoProject)
				&& Objects.equals(branch, that.branch) && Objects.equals(uniformPath, that.uniformPath)
				&& isFolder == that.isFolder;
	}

	/**
	 * @see Object#toString()
	 */
	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
