/*
 * Notification for a single server URL that could not be found. The URL is required to be
 * non-null. One notification is subsumed by another with an equal URI, and accept forwards it to
 * the visitor's reportServerUrlNotFound.
 */
package com.melnevo.ide.commons.notification.impl;

import com.melnevo.commons.lang.ToStringHelpers;
import com.melnevo.ide.commons.notification.INotification;

import java.net.URI;
import java.util.Objects;

/** Simple notification that the server URL was not found. */
public final class ServerUrlNotFoundNotification implements INotification<ServerUrlNotFoundNotification> {

	private final URI serverUrl;

	public ServerUrlNotFoundNotification(URI serverUrl) {
		this.serverUrl = Objects.requireNonNull(serverUrl);
	}

	@Override
	public boolean isSubsumedBy(ServerUrlNotFoundNotification that) {
		// The operand order is irrelevant, because Objects.equals delegates to URI.equals, which
		// is symmetric.
		return Objects.equals(that.getServerUrl(), this.serverUrl);
	}

	@Override
	public void accept(INotificationVisitor visitor) {
		visitor.reportServerUrlNotFound(this);
	}

	public URI getServerUrl() {
		return serverUrl;
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}

}
