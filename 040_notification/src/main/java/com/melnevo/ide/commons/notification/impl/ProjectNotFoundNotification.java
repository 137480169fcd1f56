/*
 * Notification for a project ID that the given server did not know. Both the server URL and the
 * project ID are required to be non-null. A notification is subsumed by another only when the
 * server and the project match, and accept forwards it to the visitor's reportProjectNotFound.
 */
package com.melnevo.ide.commons.notification.impl;

import com.melnevo.commons.lang.ToStringHelpers;
import com.melnevo.ide.commons.notification.INotification;

import java.net.URI;
import java.util.Objects;

/** Notifies the user that the configured Melnevo Project Id was not found. */
public final class ProjectNotFoundNotification implements INotification<ProjectNotFoundNotification> {

	private final URI serverUrl;

	private final String projectId;

	public ProjectNotFoundNotification(URI serverUrl, String projectId) {
		this.serverUrl = Objects.requireNonNull(serverUrl);
		this.projectId = Objects.requireNonNull(projectId);
	}

	@Override
	public boolean isSubsumedBy(ProjectNotFoundNotification that) {
		// The same project ID on two different servers counts as two distinct problems, because
		// the server URL is compared as well. URI equality is used here, not plain string
		// comparison.
		return Objects.equals(this.serverUrl, that.getServerUrl())
				&& Objects.equals(this.projectId, that.getProjectId());
	}

	@Override
	public void accept(INotificationVisitor visitor) {
		visitor.reportProjectNotFound(this);
	}

	public URI getServerUrl() {
		return serverUrl;
	}

	public String getProjectId() {
		return projectId;
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}

}
