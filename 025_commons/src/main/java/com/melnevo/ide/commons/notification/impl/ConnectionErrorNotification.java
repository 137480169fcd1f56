/*
 * Describes a failed connection by its server URL and server state. isSubsumedBy matches another
 * instance with the same URL and the same state, and accept passes the instance to the visitor's
 * reportConnectionError method.
 */
package com.melnevo.ide.commons.notification.impl;

import com.melnevo.ide.commons.lang.ToStringHelpers;
import com.melnevo.ide.commons.notification.INotification;
import com.melnevo.ide.commons.servers.EMelnevoServerState;

import java.net.URI;
import java.util.Objects;

/** Notifies the user that a connection to the server could not be established. */
public final class ConnectionErrorNotification implements INotification<ConnectionErrorNotification> {

	private final URI serverUrl;

	private final EMelnevoServerState serverState;

	/** Constructor. */
	public ConnectionErrorNotification(URI serverUrl, EMelnevoServerState serverState) {
		this.serverUrl = Objects.requireNonNull(serverUrl);
		// Unlike the URL, the state is stored without a null check.
		this.serverState = serverState;
	}

	@Override
	public boolean isSubsumedBy(ConnectionErrorNotification other) {
		return Objects.equals(serverUrl, other.serverUrl) && serverState == other.serverState;
	}

	@Override
	public void accept(INotificationVisitor visitor) {
		visitor.reportConnectionError(this);
	}

	/** Returns the message. */
	public String getMessage() {
		// Yields the URL, then a colon and a space, then the state's description text.
		return String.format("%s: %s", serverUrl, serverState.getDescription());
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}

}
