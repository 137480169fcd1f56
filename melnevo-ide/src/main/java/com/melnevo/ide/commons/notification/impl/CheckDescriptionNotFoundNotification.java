/*
 * Value holding the id of a check whose description could not be obtained, forwarded to the
 * visitor's check-description-not-found report.
 */
package com.melnevo.ide.commons.notification.impl;

import com.melnevo.ide.commons.lang.IdeToStringHelpers;
import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.INotification;
import com.melnevo.ide.commons.notification.services.ENotificationVisibility;

import java.util.Objects;

/**
 * Shows a message that the text of the given findings type could not be fetched from the server.
 */
public final class CheckDescriptionNotFoundNotification implements INotification<CheckDescriptionNotFoundNotification> {

	private final String checkId;

	/**
	 * A null id throws NullPointerException; any non-null string, including an empty one, is
	 * accepted.
	 */
	public CheckDescriptionNotFoundNotification(String checkId) {
		this.checkId = Objects.requireNonNull(checkId);
	}

	public String getCheckId() {
		return checkId;
	}

	/**
	 * With the default implies, a notification for a check id implies only another for the same
	 * id.
	 */
	@Override
	public void accept(INotificationVisitor visitor, ENotificationSeverity severity, ENotificationVisibility visibility) {
		visitor.reportCheckDescriptionNotFound(visibility, severity, this);
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof CheckDescriptionNotFoundNotification)) {
			return false;
		}
		CheckDescriptionNotFoundNotification that = (CheckDescriptionNotFoundNotification) other;
		return Objects.equals(this.checkId, that.checkId);
	}

	/**
	 * Objects.hashCode of the single field keeps hashing consistent with equals on checkId.
	 */
	@Override
	public int hashCode() {
		return Objects.hashCode(checkId);
	}

	@Override
	public String toString() {
		return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
