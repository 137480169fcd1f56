/*
 * Value naming a project id that was not found on a given server URL, dispatched to the visitor's
 * project-not-found report.
 */
package com.melnevo.ide.commons.notification.impl;

import com.melnevo.ide.commons.lang.IdeToStringHelpers;
import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.INotification;
import com.melnevo.ide.commons.notification.services.ENotificationVisibility;

import java.net.URI;
import java.util.Objects;

/**
 * Notifies the user that a Melnevo project was not found on the given Melnevo server.
 */
public final class ProjectNotFoundNotification implements INotification<ProjectNotFoundNotification> {

	private final URI serverUrl;
	private final String projectId;

	/**
	 * Both values are required; a null throws NullPointerException here.
	 */
	public ProjectNotFoundNotification(URI serverUrl, String projectId) {
		this.serverUrl = Objects.requireNonNull(serverUrl);
		this.projectId = Objects.requireNonNull(projectId);
	}

	public URI getServerUrl() {
		return serverUrl;
	}

	public String getProjectId() {
		return projectId;
	}

	/**
	 * implies is not overridden, so the default from INotification applies: one notification
	 * implies another only when equals holds, meaning the same server URL and the same project id.
	 */
	@Override
	public void accept(INotificationVisitor visitor, ENotificationSeverity severity, ENotificationVisibility visibility) {
		visitor.reportProjectNotFound(visibility, severity, this);
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof ProjectNotFoundNotification)) {
			return false;
		}
		ProjectNotFoundNotification that = (ProjectNotFoundNotification) other;
		// Both fields must match; the same project id on two different servers gives two separate
		// notifications.
		return Objects.equals(this.serverUrl, that.serverUrl) && Objects.equals(this.projectId, that.projectId);
	}

	@Override
	public int hashCode() {
		return Objects.hash(serverUrl, projectId);
	}

	@Override
	public String toString() {
		return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
