package com.melnevo.ide.commons.notification.impl;

import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.INotification;
import com.melnevo.ide.commons.notification.services.ENotificationVisibility;
import com.melnevo.ide.commons.util.lang.IdeToStringHelpers;

import java.net.URI;
import java.util.Objects;

/**
 * Notification when a rationale is required by a Melnevo instance.
 */
public final class RationaleRequiredNotification implements INotification<RationaleRequiredNotification> {
	/**
	 * The URL is the only state, so equality and hash code depend on it alone. There is one equal
	 * notification per Melnevo instance.
	 */
	private final URI serverUrl;

	/**
	 * Constructor of the {@link RationaleRequiredNotification}.
	 *
	 * @param serverUrl the URL of the Melnevo instance that requires rationale
	 */
	public RationaleRequiredNotification(URI serverUrl) {
		// A null URL fails here with NullPointerException, so getServerUrl never returns null.
		this.serverUrl = Objects.requireNonNull(serverUrl);
	}

	/**
	 * @return the URL of the Melnevo instance that requires rationale
	 */
	public URI getServerUrl() {
		return serverUrl;
	}

	@Override
	public void accept(INotificationVisitor visitor, ENotificationSeverity severity,
					   ENotificationVisibility visibility) {
		visitor.reportRationaleRequired(visibility, severity, this);
	}

	@Override
	public boolean equals(Object other) {
		if (other instanceof RationaleRequiredNotification) {
			RationaleRequiredNotification that = (RationaleRequiredNotification) other;
			return Objects.equals(this.serverUrl, that.serverUrl);
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(serverUrl);
	}

	@Override
	public String toString() {
		return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
