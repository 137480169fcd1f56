/*
 * Pairs a server URL with the server state that explains a failed connection. getMessage turns it
 * into display text, and accept dispatches it to the visitor's connection-failure report.
 */
package com.melnevo.ide.commons.notification.impl;

import com.melnevo.ide.commons.lang.IdeToStringHelpers;
import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.INotification;
import com.melnevo.ide.commons.notification.services.ENotificationVisibility;
import com.melnevo.ide.commons.servers.EMelnevoServerState;

import java.net.URI;
import java.util.Objects;

/**
 * Shows a message to the user that connecting to the given Melnevo server has failed for the given
 * {@link EMelnevoServerState} reason.
 */
public final class ConnectionFailureNotification implements INotification<ConnectionFailureNotification> {

	private final URI serverUrl;
	private final EMelnevoServerState serverState;

	/**
	 * Both values are required; a null throws NullPointerException.
	 */
	public ConnectionFailureNotification(URI serverUrl, EMelnevoServerState serverState) {
		this.serverUrl = Objects.requireNonNull(serverUrl);
		this.serverState = Objects.requireNonNull(serverState);
	}

	/**
	 * Builds "url: description"; for example, URL u with a state whose description is d yields "u:
	 * d".
	 */
	public String getMessage() {
		return String.format("%s: %s", serverUrl, serverState.getDescription());
	}

	@Override
	public void accept(INotificationVisitor visitor, ENotificationSeverity severity, ENotificationVisibility visibility) {
		visitor.reportConnectionFailure(visibility, severity, this);
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof ConnectionFailureNotification)) {
			return false;
		}
		ConnectionFailureNotification that = (ConnectionFailureNotification) other;
		// States are enum constants and compare by identity; the same server in two different
		// states gives two distinct notifications, each implying only itself through the default
		// implies.
		return Objects.equals(this.serverUrl, that.serverUrl) && this.serverState == that.serverState;
	}

	@Override
	public int hashCode() {
		return Objects.hash(serverUrl, serverState);
	}

	@Override
	public String toString() {
		return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
