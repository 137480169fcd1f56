/*
 * Holds a notice that a mapping root points at a server URL the IDE does not know yet, and hands
 * it to the visitor's reportServerUnknown handler. Both fields must be non-null.
 */
package com.melnevo.ide.commons.notification.impl;

import com.melnevo.ide.commons.lang.ToStringHelpers;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.notification.INotification;

import java.util.Objects;

/**
 * Reported if a resource, because of its location, is associated with a Melnevo server, that is not yet known by the IDE.
 */
public final class ServerUnknownNotification implements INotification<ServerUnknownNotification> {

	private final ResourceReference mappingRoot;

	private final String serverUrl;

	public ServerUnknownNotification(ResourceReference mappingRoot, String serverUrl) {
		this.mappingRoot = Objects.requireNonNull(mappingRoot);
		this.serverUrl = Objects.requireNonNull(serverUrl);
	}

	@Override
	public boolean isSubsumedBy(ServerUnknownNotification that) {
		// Subsumed only when both the mapping root and the server URL match, so the same root
		// reported with a different URL stays a separate notification.
		return Objects.equals(mappingRoot, that.getMappingRoot()) && Objects.equals(serverUrl, that.getServerUrl());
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
