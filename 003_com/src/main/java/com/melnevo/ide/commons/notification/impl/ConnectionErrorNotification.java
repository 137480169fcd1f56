/*
 * Represents a failure to reach a server, identified by its URL and the reported server state. Two
 * such notifications merge only when both the URL and the state match. getMessage builds the
 * displayed text from the URL and the state's description.
 */
package com.melnevo.ide.commons.notification.impl;

import com.melnevo.ide.commons.lang.ToStringHelpers;
import com.melnevo.ide.commons.notification.INotification;
import com.melnevo.ide.commons.servers.EMelnevoServerState;

import java.net.URI;
import java.util.Objects;

/** Notification that the server cannot be reached. */
public final class ConnectionErrorNotification implements INotification<ConnectionErrorNotification> {
	private final URI serverUrl;
	private final EMelnevoServerState serverState;

	/**
	 * Should not be used directly, but only via the methods on {@link Notifications}.
	 */
	public ConnectionErrorNotification(URI serverUrl, EMelnevoServerState serverState) {
		this.serverUrl = Objects.requireNonNull(serverUrl);
		this.serverState = serverState;
	}

	@Override
	public boolean isSubsumedBy(ConnectionErrorNotification that) {
		// The state is an enum, so == compares constants. A notification for the same URL but a
		// different state is not subsumed and is shown on its own.
		if (Objects.equals(serverUrl, that.serverUrl) &&
				serverState == that.serverState) {
			return true;
		}
		return false;
	}

	@Override
	public void accept(INotificationVisitor visitor) {
		visitor.reportConnectionError(this);
	}

	public String getMessage() {
		return String.format("%s: %s", serverUrl, serverState.getDescription());
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}

}
