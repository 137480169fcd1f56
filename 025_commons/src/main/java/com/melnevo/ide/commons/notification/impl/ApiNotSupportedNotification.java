/*
 * Carries the server URL, the lowest supported server version and a message for a server whose API
 * is too old. isSubsumedBy treats another instance as covering this one when all three fields are
 * equal. accept routes the instance to the visitor's reportApiNotSupported method.
 */
package com.melnevo.ide.commons.notification.impl;

import com.melnevo.ide.commons.lang.ToStringHelpers;
import com.melnevo.ide.commons.notification.INotification;

import java.net.URI;
import java.util.Objects;

/** Notifies the user that the Melnevo instance does not support the necessary API. */
public final class ApiNotSupportedNotification implements INotification<ApiNotSupportedNotification> {

	private final URI serverUrl;

	private final String lowestSupportedServerVersion;

	private final String message;

	/** Constructor. */
	public ApiNotSupportedNotification(URI serverUrl, String lowestSupportedServerVersion, String message) {
		// Every field is required, so a null argument fails here with a NullPointerException
		// rather than later.
		this.serverUrl = Objects.requireNonNull(serverUrl);
		this.lowestSupportedServerVersion = Objects.requireNonNull(lowestSupportedServerVersion);
		this.message = Objects.requireNonNull(message);
	}

	@Override
	public boolean isSubsumedBy(ApiNotSupportedNotification other) {
		// The URL is read from the other instance's field directly, since the class offers no
		// getter for it.
		return Objects.equals(serverUrl, other.serverUrl)
				&& Objects.equals(lowestSupportedServerVersion, other.getLowestSupportedServerVersion())
				&& Objects.equals(message, other.getMessage());
	}

	@Override
	public void accept(INotificationVisitor visitor) {
		visitor.reportApiNotSupported(this);
	}

	/** Returns the lowest supported Melnevo version. */
	public String getLowestSupportedServerVersion() {
		return lowestSupportedServerVersion;
	}

	/** Returns the message. */
	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}

}
