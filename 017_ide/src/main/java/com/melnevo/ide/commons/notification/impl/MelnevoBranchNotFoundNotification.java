/*
 * Immutable value recording that a branch was not found for a project on a server, handed to a
 * visitor for reporting. The server URL and project id are required, but the branch may be null.
 * accept passes this object to the visitor along with the caller's severity and visibility. equals
 * and hashCode both use all three fields, so matching notifications collapse to one in hashed
 * collections.
 */
package com.melnevo.ide.commons.notification.impl;

import com.melnevo.ide.commons.lang.IdeToStringHelpers;
import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.INotification;
import com.melnevo.ide.commons.notification.services.ENotificationVisibility;

import java.net.URI;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;

public final class MelnevoBranchNotFoundNotification implements INotification<MelnevoBranchNotFoundNotification> {

	private final URI serverUrl;
	private final String projectId;
	/**
	 * Unlike the other two fields, null is allowed here, so getBranch can return null.
	 */
	private final @Nullable String branch;

	public MelnevoBranchNotFoundNotification(URI serverUrl, String projectId, @Nullable String branch) {
		this.serverUrl = Objects.requireNonNull(serverUrl);
		this.projectId = Objects.requireNonNull(projectId);
		this.branch = branch;
	}

	public URI getServerUrl() {
		return serverUrl;
	}

	public String getProjectId() {
		return projectId;
	}

	@Nullable
	public String getBranch() {
		return branch;
	}

	@Override
	public void accept(INotificationVisitor visitor, ENotificationSeverity severity,
			ENotificationVisibility visibility) {
		// The visitor takes visibility before severity, the reverse of this method's parameter
		// order.
		visitor.reportMelnevoBranchNotFound(visibility, severity, this);
	}

	@Override
	public boolean equals(Object other) {
		// The instanceof check also rejects null, so equals(null) returns false.
		if (!(other instanceof MelnevoBranchNotFoundNotification)) {
			return false;
		}
		MelnevoBranchNotFoundNotification that = (MelnevoBranchNotFoundNotification) other;
		// Objects.equals makes two null branches equal, while a null branch and a named branch
		// differ.
		return Objects.equals(serverUrl, that.serverUrl) && Objects.equals(projectId, that.projectId) && Objects.equals(branch, that.branch);
	}

	@Override
	public int hashCode() {
		return Objects.hash(serverUrl, projectId, branch);
	}

	@Override
	public String toString() {
		return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
	}

}
