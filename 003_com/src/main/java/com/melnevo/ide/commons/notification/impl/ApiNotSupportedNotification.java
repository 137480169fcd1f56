package com.melnevo.ide.commons.notification.impl;

import com.melnevo.ide.commons.lang.ToStringHelpers;
import com.melnevo.ide.commons.notification.INotification;

import java.net.URI;
import java.util.Objects;

/**
 * Notification that a feature in the IDE is not supported by the version of the server it is connected to.
 */
public final class ApiNotSupportedNotification implements INotification<ApiNotSupportedNotification> {
	private final URI serverUrl;
	private final String lowestSupportedServerVersion;
	private final String message;

	/**
	 * Should not be used directly, but only via the methods on {@link Notifications}.
	 */
	public ApiNotSupportedNotification(URI serverUrl, String lowestSupportedServerVersion, String message) {
		// All three fields are required, so the comparison in isSubsumedBy compares actual values
		// and never nulls.
		this.serverUrl = Objects.requireNonNull(serverUrl);
		this.lowestSupportedServerVersion = Objects.requireNonNull(lowestSupportedServerVersion);
		this.message = Objects.requireNonNull(message);
	}

	@Override
	public boolean isSubsumedBy(ApiNotSupportedNotification that) {
		// A notification is subsumed only by an identical one, with the same server, minimum
		// version and message. Any difference keeps both.
		if (Objects.equals(serverUrl, that.serverUrl) &&
				Objects.equals(lowestSupportedServerVersion, that.getLowestSupportedServerVersion()) &&
				Objects.equals(message, that.getMessage())) {
			return true;
		}
		return false;
	}

	@Override
	public void accept(INotificationVisitor visitor) {
		// Double dispatch: the visitor learns the concrete notification type without a cast.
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
