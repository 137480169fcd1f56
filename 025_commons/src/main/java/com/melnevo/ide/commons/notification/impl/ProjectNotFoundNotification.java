package com.melnevo.ide.commons.notification.impl;

import com.melnevo.ide.commons.lang.ToStringHelpers;
import com.melnevo.ide.commons.notification.INotification;

import java.net.URI;
import java.util.Objects;

/** Notifies that the specified Melnevo project could not be found on the existing server. */
public final class ProjectNotFoundNotification implements INotification<ProjectNotFoundNotification> {

	private final URI serverUrl;
	private final String projectId;

	/** Constructor. */
	public ProjectNotFoundNotification(URI serverUrl, String projectId) {
		// Both fields are required; a null argument fails here with NullPointerException.
		this.serverUrl = Objects.requireNonNull(serverUrl);
		this.projectId = Objects.requireNonNull(projectId);
	}

	@Override
	public boolean isSubsumedBy(ProjectNotFoundNotification other) {
		// Subsumption is value equality of server URL and project id. The same project id on
		// another server stays a separate notification.
		return Objects.equals(this.serverUrl, other.getServerUrl())
				&& Objects.equals(this.projectId, other.getProjectId());
	}

	@Override
	public void accept(INotificationVisitor visitor) {
		// Double dispatch to the visitor's project-not-found handler.
		visitor.reportProjectNotFound(this);
	}

	/** Returns the Melnevo server URL. */
	public URI getServerUrl() {
		return this.serverUrl;
	}

	/** Returns the Melnevo project id. */
	public String getProjectId() {
		return this.projectId;
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}

}
