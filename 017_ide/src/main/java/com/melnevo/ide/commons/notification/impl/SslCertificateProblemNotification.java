package com.melnevo.ide.commons.notification.impl;

import com.melnevo.ide.commons.lang.IdeToStringHelpers;
import com.melnevo.ide.commons.notification.ENotificationSeverity;

import java.util.Objects;

/**
 * There is a problem with the SSL certificate of the Melnevo server.
 */
public final class SslCertificateProblemNotification extends NotificationBase<SslCertificateProblemNotification> {

	/**
	 * The SSL certificate problem message of the Melnevo server.
	 */
	private final String message;

	public SslCertificateProblemNotification(String message) {
		// The severity is always WARNING; callers cannot choose it.
		super(ENotificationSeverity.WARNING);
		this.message = Objects.requireNonNull(message);
	}

	public String getMessage() {
		return message;
	}

	@Override
	public boolean isDetailsSubsumedBy(SslCertificateProblemNotification that) {
		// Plain string equality on a non-null message; any difference in wording, even in
		// whitespace, makes a separate notification.
		return this.message.equals(that.message);
	}

	@Override
	public void accept(INotificationVisitor visitor) {
		visitor.reportSslCertificateProblem(this);
	}

	@Override
	public String toString() {
		return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
