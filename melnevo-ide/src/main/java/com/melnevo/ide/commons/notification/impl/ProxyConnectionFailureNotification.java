/*
 * Immutable notification for a failed proxy connection, holding only a message and reported
 * through the visitor's proxy-failure method. Equality and hash depend only on the message.
 */
package com.melnevo.ide.commons.notification.impl;

import com.melnevo.ide.commons.lang.IdeToStringHelpers;
import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.INotification;
import com.melnevo.ide.commons.notification.services.ENotificationVisibility;

import java.util.Objects;

public final class ProxyConnectionFailureNotification implements INotification<ProxyConnectionFailureNotification> {

	private final String message;

	public ProxyConnectionFailureNotification(String message) {
		// There is no null check here, unlike most sibling notifications, so a null message is
		// stored and getMessage returns it.
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public void accept(INotificationVisitor visitor, ENotificationSeverity severity,
			ENotificationVisibility visibility) {
		visitor.reportProxyConnectionFailure(visibility, severity, this);
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof ProxyConnectionFailureNotification)) {
			return false;
		}
		ProxyConnectionFailureNotification that = (ProxyConnectionFailureNotification) other;
		// Objects.equals and Objects.hash both accept null, so two notifications with null
		// messages are equal and have equal hashes.
		return Objects.equals(message, that.message);
	}

	@Override
	public int hashCode() {
		return Objects.hash(message);
	}

	@Override
	public String toString() {
		return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
