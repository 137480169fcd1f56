package com.melnevo.ide.commons.notification.impl;

import com.melnevo.ide.commons.lang.ToStringHelpers;
import com.melnevo.ide.commons.notification.INotification;

import java.net.URI;
import java.util.Objects;

/**
 * Notifies that the specified Melnevo branch could not be found on the specified Melnevo server and project.
 */
public final class MelnevoBranchNotFoundNotification implements INotification<MelnevoBranchNotFoundNotification> {

	private final URI serverUrl;
	private final String projectId;
	private final String branch;

	/** Constructor. */
	public MelnevoBranchNotFoundNotification(URI serverUrl, String projectId, String branch) {
		this.serverUrl = Objects.requireNonNull(serverUrl);
		this.projectId = Objects.requireNonNull(projectId);
		// Only branch may be null; getBranch can therefore return null.
		this.branch = branch;
	}

	@Override
	public boolean isSubsumedBy(MelnevoBranchNotFoundNotification other) {
		// Value equality of server, project and branch. Objects.equals treats two null branches as
		// equal, so they subsume each other.
		return Objects.equals(this.serverUrl, other.getServerUrl())
				&& Objects.equals(this.projectId, other.getProjectId())
				&& Objects.equals(this.branch, other.getBranch());
	}

	@Override
	public void accept(INotificationVisitor visitor) {
		// Double dispatch to the visitor's branch-not-found handler.
		visitor.reportMelnevoBranchNotFound(this);
	}

	/** Returns the Melnevo server URL. */
	public URI getServerUrl() {
		return this.serverUrl;
	}

	/** Returns the Melnevo project id. */
	public String getProjectId() {
		return this.projectId;
	}

	/** Returns the Melnevo branch id. */
	public String getBranch() {
		return this.branch;
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}

}
