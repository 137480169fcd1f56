package com.melnevo.ide.commons.notification.impl;

import com.melnevo.ide.commons.lang.ToStringHelpers;
import com.melnevo.ide.commons.notification.INotification;

import java.util.Objects;

/**
 * Notification to show when we couldn't find the check description for a given finding.
 */
public final class CheckDescriptionNotFoundNotification implements INotification<CheckDescriptionNotFoundNotification> {
	private final String checkId;

	/**
	 * Should not be used directly, but only via the methods on {@link Notifications}.
	 */
	public CheckDescriptionNotFoundNotification(String checkId) {
		// The check id is required. It is the only field and the only basis for subsumption.
		this.checkId = Objects.requireNonNull(checkId);
	}

	@Override
	public boolean isSubsumedBy(CheckDescriptionNotFoundNotification that) {
		// Equal check ids mean one notification per missing description, however often it is
		// requested.
		return Objects.equals(checkId, that.getCheckId());
	}

	@Override
	public void accept(INotificationVisitor visitor) {
		visitor.reportCheckDescriptionNotFound(this);
	}

	public String getCheckId() {
		return checkId;
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
