/*
 * Notification naming a server URL, project ID and branch for which the branch lookup failed. The
 * server URL and project ID must not be null, but the branch may be null. isSubsumedBy compares
 * all three values with null-tolerant equality, and accept dispatches to the visitor's
 * reportMelnevoBranchNotFound.
 */
package com.melnevo.ide.commons.notification.impl;

import com.melnevo.commons.lang.ToStringHelpers;
import com.melnevo.ide.commons.notification.INotification;

import java.net.URI;
import java.util.Objects;

/** Simple notification that the Melnevo branch was not found. */
public final class MelnevoBranchNotFoundNotification
		implements INotification<MelnevoBranchNotFoundNotification> {

	private final URI serverUrl;

	private final String projectId;

	private final String branch;

	public MelnevoBranchNotFoundNotification(URI serverUrl, String projectId, String branch) {
		this.serverUrl = Objects.requireNonNull(serverUrl);
		this.projectId = Objects.requireNonNull(projectId);
		// The branch is not null-checked, so getBranch can return null.
		this.branch = branch;
	}

	@Override
	public boolean isSubsumedBy(MelnevoBranchNotFoundNotification that) {
		// Objects.equals treats two null branches as equal. Two notifications with equal server
		// and project and no branch therefore subsume each other, while a null branch never
		// matches a named one.
		return Objects.equals(this.serverUrl, that.getServerUrl())
				&& Objects.equals(this.projectId, that.getProjectId())
				&& Objects.equals(this.branch, that.getBranch());
	}

	@Override
	public void accept(INotificationVisitor visitor) {
		visitor.reportMelnevoBranchNotFound(this);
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
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}

}
