/*
 * Identifies where pre-commit results go as an immutable triple of server URI, project id and
 * pre-commit branch, each required non-null. Value equality over all three lets slots act as map
 * keys and be matched in notification subsumption checks.
 */
package com.melnevo.ide.commons.precommit;

import com.melnevo.ide.commons.lang.ToStringHelpers;

import java.net.URI;
import java.util.Objects;

/** Designates the target of a pre-commit upload. */
public final class TargetSlot {
	private final URI serverUrl;
	private final String projectId;
	private final String preCommitBranch;

	public TargetSlot(URI serverUrl, String projectId, String preCommitBranch) {
		this.serverUrl = Objects.requireNonNull(serverUrl);
		this.projectId = Objects.requireNonNull(projectId);
		this.preCommitBranch = Objects.requireNonNull(preCommitBranch);
	}

	public URI getServerUrl() {
		return serverUrl;
	}

	public String getProjectId() {
		return projectId;
	}

	public String getPreCommitBranch() {
		return preCommitBranch;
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
		TargetSlot that = (TargetSlot) other;
		return Objects.equals(serverUrl, that.serverUrl) && Objects.equals(projectId, that.projectId)
				&& Objects.equals(preCommitBranch, that.preCommitBranch);
	}

	@Override
	public int hashCode() {
		return Objects.hash(serverUrl, projectId, preCommitBranch);
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
