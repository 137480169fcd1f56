/*
 * Records that the client does not support a server's API. It holds the server URL, the lowest
 * supported server version as a string, and a message, and dispatches to the visitor's
 * api-not-supported report.
 */
package com.melnevo.ide.commons.notification.impl;

import com.melnevo.ide.commons.lang.IdeToStringHelpers;
import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.INotification;
import com.melnevo.ide.commons.notification.services.ENotificationVisibility;

import java.net.URI;
import java.util.Objects;

/**
 * Shows a message to the user that the client library does not support API features of the Melnevo server.
 */
public final class ApiNotSupportedNotification implements INotification<ApiNotSupportedNotification> {

	private final URI serverUrl;
	private final String lowestSupportedServerVersion;
	private final String message;

	/**
	 * All three arguments are required; a null throws NullPointerException immediately.
	 */
	public ApiNotSupportedNotification(URI serverUrl, String lowestSupportedServerVersion, String message) {
		this.serverUrl = Objects.requireNonNull(serverUrl);
		this.lowestSupportedServerVersion = Objects.requireNonNull(lowestSupportedServerVersion);
		this.message = Objects.requireNonNull(message);
	}

	public String getLowestSupportedServerVersion() {
		return lowestSupportedServerVersion;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * Without an implies override, only equal notifications imply each other, so two reports for
	 * one server that differ only in message or version stay separate.
	 */
	@Override
	public void accept(INotificationVisitor visitor, ENotificationSeverity severity, ENotificationVisibility visibility) {
		visitor.reportApiNotSupported(visibility, severity, this);
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof ApiNotSupportedNotification)) {
			return false;
		}
		ApiNotSupportedNotification that = (ApiNotSupportedNotification) other;
		// All three fields count, matching the fields fed to hashCode, so equal instances hash
		// alike.
		return Objects.equals(this.serverUrl, that.serverUrl)
				&& Objects.equals(this.lowestSupportedServerVersion, that.lowestSupportedServerVersion)
				&& Objects.equals(this.message, that.message);
	}

	@Override
	public int hashCode() {
		return Objects.hash(serverUrl, lowestSupportedServerVersion, message);
	}

	@Override
	public String toString() {
		return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
