package com.melnevo.ide.commons.notification.impl;

import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.INotification;
import com.melnevo.ide.commons.notification.services.ENotificationVisibility;
import com.melnevo.ide.commons.util.lang.IdeToStringHelpers;

import java.net.URI;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Notification that is shown when a branch is not found in a Melnevo project.
 */
public final class MelnevoBranchNotFoundNotification implements INotification<MelnevoBranchNotFoundNotification> {
	private final URI serverUrl;
	private final String projectId;
	/**
	 * This is the only field that may be null. Objects.equals and Objects.hash accept null, so two
	 * notifications with a null branch are equal when server and project match.
	 */
	private final @Nullable String branch;

	/**
	 * Constructor of the {@link MelnevoBranchNotFoundNotification}.
	 *
	 * @param serverUrl the URL of the Melnevo instance in which the branch does not exist
	 * @param projectId the ID of the Melnevo project
	 * @param branch    the non-existing branch name
	 */
	public MelnevoBranchNotFoundNotification(URI serverUrl, String projectId, @Nullable String branch) {
		// Server URL and project id are required and throw NullPointerException when null. The
		// branch is stored as given, null included.
		this.serverUrl = Objects.requireNonNull(serverUrl);
		this.projectId = Objects.requireNonNull(projectId);
		this.branch = branch;
	}

	/**
	 * @return the URL of the Melnevo instance in which the branch does not exist
	 */
	public URI getServerUrl() {
		return serverUrl;
	}

	/**
	 * @return the ID of the Melnevo project
	 */
	public String getProjectId() {
		return projectId;
	}

	/**
	 * @return the non-existing branch name
	 */
	public @Nullable String getBranch() {
		return branch;
	}

	@Override
	public void accept(INotificationVisitor visitor, ENotificationSeverity severity,
					   ENotificationVisibility visibility) {
		visitor.reportMelnevoBranchNotFound(visibility, severity, this);
	}

	@Override
	public boolean equals(Object other) {
		if (other instanceof MelnevoBranchNotFoundNotification) {
			MelnevoBranchNotFoundNotification that = (MelnevoBranchNotFoundNotification) other;
			return Objects.equals(this.serverUrl, that.serverUrl) && Objects.equals(this.projectId, that.projectId)
					&& Objects.equals(this.branch, that.branch);
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.serverUrl, this.projectId, this.branch);
	}

	@Override
	public String toString() {
		return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
