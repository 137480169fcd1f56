package com.melnevo.ide.commons.model;

import com.melnevo.ide.commons.util.lang.IdeToStringHelpers;

import java.util.Objects;

/**
 * Identifies a merge request (or pull request) of a repository hosted on a code-collaboration platform (e.g. GitHub or
 * GitLab).
 */
public final class IdeMergeRequestId {

	private final String repositoryPath;

	private final String requestId;

	/**
	 * Creates the id.
	 *
	 * @param repositoryPath the path of the repository on the platform, e.g. {@code owner/repository}.
	 * @param requestId      the id of the merge request within the repository, e.g. {@code 42}.
	 */
	public IdeMergeRequestId(String repositoryPath, String requestId) {
		this.repositoryPath = Objects.requireNonNull(repositoryPath);
		this.requestId = Objects.requireNonNull(requestId);
	}

	/** Returns the path of the repository on the platform. */
	public String getRepositoryPath() {
		return repositoryPath;
	}

	/**
	 * Returns the id under which Melnevo knows the merge request: the repository path and the request id, separated
	 * by a slash (e.g. {@code owner/repository/42}).
	 */
	public String toMelnevoId() {
		return repositoryPath + "/" + requestId;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof IdeMergeRequestId)) {
			return false;
		}
		IdeMergeRequestId that = (IdeMergeRequestId) other;
		return repositoryPath.equals(that.repositoryPath) && requestId.equals(that.requestId);
	}

	@Override
	public int hashCode() {
		return Objects.hash(repositoryPath, requestId);
	}

	@Override
	public String toString() {
		return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
