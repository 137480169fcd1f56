package com.melnevo.ide.commons.notification.impl;

import com.melnevo.commons.lang.ToStringHelpers;
import com.melnevo.ide.commons.notification.INotification;
import com.melnevo.ide.commons.servers.EMelnevoServerState;

import java.net.URI;
import java.util.Objects;

/** Notification that there is no connection to the Melnevo server. */
public final class ConnectionErrorNotification implements INotification<ConnectionErrorNotification> {

	private final URI serverUrl;

	private final EMelnevoServerState serverState;

	/**
	 * Create a new notification.
	 *
	 * @param serverUrl   The Melnevo server URL which could not be reached.
	 * @param serverState The state of the server.
	 */
	public ConnectionErrorNotification(URI serverUrl, EMelnevoServerState serverState) {
		this.serverUrl = Objects.requireNonNull(serverUrl);
		// The state is not null-checked, unlike the URL. With a null state, getMessage throws
		// NullPointerException.
		this.serverState = serverState;
	}

	/**
	 * Enum states compare by identity. The same URL in a different state is a separate
	 * notification, not a subsumed one.
	 */
	@Override
	public boolean isSubsumedBy(ConnectionErrorNotification that) {
		return Objects.equals(this.serverUrl, that.serverUrl)
				&& this.serverState == that.serverState;
	}

	@Override
	public void accept(INotificationVisitor visitor) {
		visitor.reportConnectionError(this);
	}

	/** Returns the detail message for display by tooling. */
	public String getMessage() {
		// Formats as "<url>: <state description>".
		return String.format("%s: %s", this.serverUrl, this.serverState.getDescription());
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
