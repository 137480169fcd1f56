/*
 * Notification that a mapping root refers to a server URL that is not known. Both values are
 * required to be non-null. One notification subsumes another only when the mapping root and the
 * URL match, and accept forwards it to the visitor's reportServerUnknown.
 */
package com.melnevo.ide.commons.notification.impl;

import com.melnevo.commons.lang.ToStringHelpers;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.notification.INotification;

import java.util.Objects;

/** Warns the user that the given server URL is unknown. */
public final class ServerUnknownNotification implements INotification<ServerUnknownNotification> {

	private final ResourceReference mappingRoot;
	private final String serverUrl;

	public ServerUnknownNotification(ResourceReference mappingRoot, String serverUrl) {
		this.mappingRoot = Objects.requireNonNull(mappingRoot);
		this.serverUrl = Objects.requireNonNull(serverUrl);
	}

	@Override
	public boolean isSubsumedBy(ServerUnknownNotification that) {
		return Objects.equals(this.mappingRoot, that.getMappingRoot())
				&& Objects.equals(this.serverUrl, that.getServerUrl());
	}

	@Override
	public void accept(INotificationVisitor visitor) {
		visitor.reportServerUnknown(this);
	}

	public ResourceReference getMappingRoot() {
		return mappingRoot;
	}

	public String getServerUrl() {
		return serverUrl;
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}

}
