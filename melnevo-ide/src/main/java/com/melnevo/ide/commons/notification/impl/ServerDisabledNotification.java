/*
 * Immutable notification naming a disabled server URI, delivered to the visitor's server-disabled
 * report with the caller's severity and visibility. Equality and hash rely only on the URI, which
 * the constructor requires to be non-null.
 */
package com.melnevo.ide.commons.notification.impl;

import com.melnevo.ide.commons.lang.IdeToStringHelpers;
import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.INotification;
import com.melnevo.ide.commons.notification.services.ENotificationVisibility;

import java.net.URI;
import java.util.Objects;

public final class ServerDisabledNotification implements INotification<ServerDisabledNotification> {

	private final URI server;

	public ServerDisabledNotification(URI server) {
		this.server = Objects.requireNonNull(server);
	}

	public URI getServer() {
		return server;
	}

	@Override
	public void accept(INotificationVisitor visitor, ENotificationSeverity severity,
			ENotificationVisibility visibility) {
		// The visitor receives visibility before severity.
		visitor.reportServerDisabled(visibility, severity, this);
	}

	@Override
	public boolean equals(Object other) {
		// The instanceof check also rejects null, so equals(null) returns false.
		if (!(other instanceof ServerDisabledNotification)) {
			return false;
		}
		ServerDisabledNotification that = (ServerDisabledNotification) other;
		return Objects.equals(server, that.server);
	}

	@Override
	public int hashCode() {
		// The same URI gives the same hash, which keeps this consistent with equals.
		return Objects.hashCode(server);
	}

	@Override
	public String toString() {
		return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
	}

}
