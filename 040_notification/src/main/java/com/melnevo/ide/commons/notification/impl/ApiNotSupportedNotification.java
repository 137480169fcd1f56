/*
 * Immutable notification that carries a server URL, the lowest supported server version and a
 * message; the constructor rejects null for each of the three. One instance is subsumed by another
 * only when all three values are equal. accept passes the instance to the visitor's
 * reportApiNotSupported, so the visitor decides how it is shown.
 */
package com.melnevo.ide.commons.notification.impl;

import com.melnevo.commons.lang.ToStringHelpers;
import com.melnevo.ide.commons.notification.INotification;

import java.net.URI;
import java.util.Objects;

/** Notifies the user that the Rest API of the server is not supported anymore. */
public final class ApiNotSupportedNotification implements INotification<ApiNotSupportedNotification> {

	private final URI serverUrl;

	private final String lowestSupportedServerVersion;

	private final String message;

	public ApiNotSupportedNotification(URI serverUrl, String lowestSupportedServerVersion, String message) {
		this.serverUrl = Objects.requireNonNull(serverUrl);
		this.lowestSupportedServerVersion = Objects.requireNonNull(lowestSupportedServerVersion);
		this.message = Objects.requireNonNull(message);
	}

	@Override
	public boolean isSubsumedBy(ApiNotSupportedNotification that) {
		// Every field must match. Two notifications for the same server and version that differ
		// only in message text are not treated as covering each other.
		return Objects.equals(this.serverUrl, that.serverUrl)
				&& Objects.equals(this.lowestSupportedServerVersion, that.getLowestSupportedServerVersion())
				&& Objects.equals(this.message, that.getMessage());
	}

	@Override
	public void accept(INotificationVisitor visitor) {
		visitor.reportApiNotSupported(this);
	}

	public String getLowestSupportedServerVersion() {
		return lowestSupportedServerVersion;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
