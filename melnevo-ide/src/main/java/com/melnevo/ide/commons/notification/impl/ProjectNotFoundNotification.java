package com.melnevo.ide.commons.notification.impl;

import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.INotification;
import com.melnevo.ide.commons.notification.services.ENotificationVisibility;
import com.melnevo.ide.commons.util.lang.IdeToStringHelpers;

import java.net.URI;
import java.util.Objects;

/**
 * Reference for a notification that is shown whenever a project (configured for a given resource in a given Melnevo
 * instance) can no longer be found in the Melnevo instance.
 */
public final class ProjectNotFoundNotification implements INotification<ProjectNotFoundNotification> {

	/**
	 * equals and hashCode use only these two fields, so two notifications are equal whenever the
	 * instance URL and the project id match.
	 */
	private final URI serverUrl;
	private final String projectId;

	/**
	 * Creates the notification.
	 *
	 * @param serverUrl the URL of the Melnevo instance in which the project was not found.
	 * @param projectId the id of the project that was not found.
	 */
	public ProjectNotFoundNotification(URI serverUrl, String projectId) {
		// Both arguments are required and throw NullPointerException when null, so the getters
		// never return null.
		this.serverUrl = Objects.requireNonNull(serverUrl);
		this.projectId = Objects.requireNonNull(projectId);
	}

	/**
	 * @return the URL of the Melnevo instance in which the project was not found.
	 */
	public URI getServerUrl() {
		return serverUrl;
	}

	/**
	 * @return the id of the project that was not found.
	 */
	public String getProjectId() {
		return projectId;
	}

	@Override
	public void accept(INotificationVisitor visitor, ENotificationSeverity severity,
					   ENotificationVisibility visibility) {
		visitor.reportProjectNotFound(visibility, severity, this);
	}

	@Override
	public boolean equals(Object other) {
		if (other instanceof ProjectNotFoundNotification) {
			ProjectNotFoundNotification that = (ProjectNotFoundNotification) other;
			return Objects.equals(this.serverUrl, that.serverUrl) && Objects.equals(this.projectId, that.projectId);
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.serverUrl, this.projectId);
	}

	@Override
	public String toString() {
		return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
