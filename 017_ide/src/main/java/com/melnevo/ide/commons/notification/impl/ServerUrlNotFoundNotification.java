/*
 * Immutable notification carrying one required server URL, reported through the visitor's
 * server-URL-not-found method with the caller's severity and visibility. Equality and hashing
 * depend only on that URL, so two notifications for the same URI are equal.
 */
package com.melnevo.ide.commons.notification.impl;

import com.melnevo.ide.commons.lang.IdeToStringHelpers;
import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.INotification;
import com.melnevo.ide.commons.notification.services.ENotificationVisibility;

import java.net.URI;
import java.util.Objects;

public final class ServerUrlNotFoundNotification implements INotification<ServerUrlNotFoundNotification> {

	private final URI serverUrl;

	public ServerUrlNotFoundNotification(URI serverUrl) {
		this.serverUrl = Objects.requireNonNull(serverUrl);
	}

	public URI getServerUrl() {
		return serverUrl;
	}

	@Override
	public void accept(INotificationVisitor visitor, ENotificationSeverity severity,
			ENotificationVisibility visibility) {
		// Visibility is passed before severity, swapping the order of this method's parameters.
		visitor.reportServerUrlNotFound(visibility, severity, this);
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof ServerUrlNotFoundNotification)) {
			return false;
		}
		ServerUrlNotFoundNotification that = (ServerUrlNotFoundNotification) other;
		return Objects.equals(serverUrl, that.serverUrl);
	}

	@Override
	public int hashCode() {
		// This matches equals, since equal URIs give equal hashes, and serverUrl is never null
		// after construction.
		return Objects.hashCode(serverUrl);
	}

	@Override
	public String toString() {
		return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
	}

}
