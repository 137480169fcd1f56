package com.melnevo.ide.commons.notification.impl;

import com.melnevo.commons.lang.ToStringHelpers;
import com.melnevo.ide.commons.notification.INotification;

import java.util.Objects;

/**
 * Error notification to inform the user if it was not possible to find a description for a check ID.
 */
public final class CheckDescriptionNotFoundNotification implements INotification<CheckDescriptionNotFoundNotification> {

	private final String checkId;

	/**
	 * The check ID is required; a null one throws NullPointerException.
	 */
	public CheckDescriptionNotFoundNotification(String checkId) {
		this.checkId = Objects.requireNonNull(checkId);
	}

	/**
	 * Subsumed exactly when both refer to the same check ID. The ID is never null because the
	 * constructor rejects null.
	 */
	@Override
	public boolean isSubsumedBy(CheckDescriptionNotFoundNotification that) {
		return Objects.equals(this.checkId, that.getCheckId());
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
