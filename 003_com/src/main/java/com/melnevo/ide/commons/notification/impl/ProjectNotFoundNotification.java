package com.melnevo.ide.commons.notification.impl;

import com.melnevo.ide.commons.lang.ToStringHelpers;
import com.melnevo.ide.commons.notification.INotification;

import java.net.URI;
import java.util.Objects;

/** Notification to show when a server does not have a project with the given id configured. */
public final class ProjectNotFoundNotification implements INotification<ProjectNotFoundNotification> {
	private final URI serverUrl;
	private final String projectId;

	/**
	 * Should not be used directly, but only via the methods on {@link Notifications}.
	 */
	public ProjectNotFoundNotification(URI serverUrl, String projectId) {
		// Both fields are required, so subsumption compares real values.
		this.serverUrl = Objects.requireNonNull(serverUrl);
		this.projectId = Objects.requireNonNull(projectId);
	}

	@Override
	public boolean isSubsumedBy(ProjectNotFoundNotification that) {
		// The same project id on a different server is not subsumed and produces its own
		// notification.
		if (Objects.equals(serverUrl, that.getServerUrl()) && Objects.equals(projectId, that.getProjectId())) {
			return true;
		}
		return false;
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
