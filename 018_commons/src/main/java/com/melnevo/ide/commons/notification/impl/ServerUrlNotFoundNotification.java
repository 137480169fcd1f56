package com.melnevo.ide.commons.notification.impl;

import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.INotification;
import com.melnevo.ide.commons.util.lang.IdeToStringHelpers;

import java.net.URI;
import java.util.Objects;

/** Notification issued when a server URL could not be found. */
public final class ServerUrlNotFoundNotification implements INotification<ServerUrlNotFoundNotification> {

	/** The server URL which was not found. */
	private final URI serverUrl;

	/** Constructor. */
	public ServerUrlNotFoundNotification(URI serverUrl) {
		// Rejects null, so every instance carries a URL for equals, hashCode and the visitor.
		this.serverUrl = Objects.requireNonNull(serverUrl);
	}

	public URI getServerUrl() {
		return serverUrl;
	}

	@Override
	public void accept(INotificationVisitor visitor, ENotificationSeverity severity,
					   ENotificationVisibility visibility) {
		// accept receives severity before visibility, but the visitor takes them the other way
		// round.
		visitor.reportServerUrlNotFound(visibility, severity, this);
	}

	@Override
	public boolean equals(Object other) {
		// Equality depends only on the URL. The class is final, so instanceof keeps equals
		// symmetric.
		if (other instanceof ServerUrlNotFoundNotification) {
			ServerUrlNotFoundNotification that = (ServerUrlNotFoundNotification) other;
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
