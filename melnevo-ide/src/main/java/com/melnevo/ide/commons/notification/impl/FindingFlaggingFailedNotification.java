package com.melnevo.ide.commons.notification.impl;

import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.INotification;
import com.melnevo.ide.commons.notification.services.ENotificationVisibility;
import com.melnevo.ide.commons.util.lang.IdeToStringHelpers;

import java.net.URI;
import java.util.Objects;

/**
 * Shows a message that a Melnevo server could not flag a finding (as tolerated or false positive).
 */
public final class FindingFlaggingFailedNotification implements INotification<FindingFlaggingFailedNotification> {

	private final URI serverUrl;

	private final String findingId;

	/**
	 * Creates the notification.
	 *
	 * @param serverUrl the URL of the Melnevo server that failed to flag the finding.
	 * @param findingId the id of the finding that could not be flagged.
	 */
	public FindingFlaggingFailedNotification(URI serverUrl, String findingId) {
		this.serverUrl = Objects.requireNonNull(serverUrl);
		this.findingId = Objects.requireNonNull(findingId);
	}

	/** Returns the URL of the Melnevo server that failed to flag the finding. */
	public URI getServerUrl() {
		return serverUrl;
	}

	/** Returns the id of the finding that could not be flagged. */
	public String getFindingId() {
		return findingId;
	}

	@Override
	public void accept(INotificationVisitor visitor, ENotificationSeverity severity,
			ENotificationVisibility visibility) {
		visitor.reportFindingFlaggingFailed(visibility, severity, this);
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof FindingFlaggingFailedNotification)) {
			return false;
		}
		FindingFlaggingFailedNotification that = (FindingFlaggingFailedNotification) other;
		return Objects.equals(this.serverUrl, that.serverUrl) && Objects.equals(this.findingId, that.findingId);
	}

	@Override
	public int hashCode() {
		return Objects.hash(serverUrl, findingId);
	}

	@Override
	public String toString() {
		return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
