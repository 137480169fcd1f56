/*
 * An immutable value naming the server URL, project id and branch a pre-commit upload is sent to.
 * equals and hashCode both cover all three fields, so two targets with the same values are
 * interchangeable as map keys or set elements. Any of the fields may be null, which Objects.equals
 * and Objects.hash tolerate. toString lists the fields reflectively.
 */
package com.melnevo.ide.commons.findings;

import com.melnevo.ide.commons.lang.ToStringHelpers;

import java.net.URI;
import java.util.Objects;

/**
 * The server, project and branch a pre-commit upload is sent to.
 */
public final class PreCommitUploadTarget {

	private final URI serverUrl;

	private final String projectId;

	private final String branch;

	public PreCommitUploadTarget(URI serverUrl, String projectId, String branch) {
		this.serverUrl = serverUrl;
		this.projectId = projectId;
		this.branch = branch;
	}

	public URI getServerUrl() {
		return serverUrl;
	}

	public String getProjectId() {
		return projectId;
	}

	public String getBranch() {
		return branch;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}

		if (other == null) {
			return false;
		}

		// A class check instead of instanceof; since the class is final, the two give the same
		// result here.
		if (getClass() != other.getClass()) {
			return false;
		}

		PreCommitUploadTarget that = (PreCommitUploadTarget) other;
		return Objects.equals(this.serverUrl, that.serverUrl) && Objects.equals(this.projectId,
				that.projectId) && Objects.equals(this.branch, that.branch);
	}

	@Override
	public int hashCode() {
		return Objects.hash(serverUrl, projectId, branch);
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
