/*
 * Holds one non-null SSL certificate problem message as an immutable notification and hands itself
 * to a visitor through accept, passing along the severity and visibility it is given; two
 * instances are equal exactly when their messages are equal.
 */
package com.melnevo.ide.commons.notification.impl;

import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.INotification;
import com.melnevo.ide.commons.notification.services.ENotificationVisibility;
import com.melnevo.ide.commons.util.lang.IdeToStringHelpers;

import java.util.Objects;

/**
 * There is a problem with the SSL certificate of the Melnevo server.
 */
public final class SslCertificateProblemNotification implements INotification<SslCertificateProblemNotification> {

	/**
	 * The SSL certificate problem message of the Melnevo server.
	 */
	private final String message;

	public SslCertificateProblemNotification(String message) {
		// Rejecting null here lets equals and hashCode dereference message without checks.
		this.message = Objects.requireNonNull(message);
	}

	public String getMessage() {
		return message;
	}

	@Override
	public void accept(INotificationVisitor visitor, ENotificationSeverity severity,
			ENotificationVisibility visibility) {
		// The visitor takes visibility before severity, the reverse of this method's parameter
		// order.
		visitor.reportSslCertificateProblem(visibility, severity, this);
	}

	@Override
	public boolean equals(Object other) {
		// Also returns false for null.
		if (!(other instanceof SslCertificateProblemNotification)) {
			return false;
		}
		SslCertificateProblemNotification that = (SslCertificateProblemNotification) other;
		return this.message.equals(that.message);
	}

	@Override
	public int hashCode() {
		return message.hashCode();
	}

	@Override
	public String toString() {
		return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
