/*
 * Represents a resource whose mapping lacks a server mapping, and holds the non-null mapping root.
 * Calling accept passes the notification, with the caller's severity and visibility, to the
 * matching visitor callback. Two instances are equal exactly when their mapping roots are equal.
 */
package com.melnevo.ide.commons.notification.impl;

import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.INotification;
import com.melnevo.ide.commons.notification.services.ENotificationVisibility;
import com.melnevo.ide.commons.util.lang.IdeToStringHelpers;

import java.util.Objects;

/**
 * Shows a message that the mapping for the given resource did not contain a Melnevo server mapping.
 */
public final class NoMelnevoServerConfiguredNotification implements INotification<NoMelnevoServerConfiguredNotification> {

	private final ResourceReference mappingRoot;

	public NoMelnevoServerConfiguredNotification(ResourceReference mappingRoot) {
		// Null is rejected here, so equality and hashing can rely on a present mapping root.
		this.mappingRoot = Objects.requireNonNull(mappingRoot);
	}

	public ResourceReference getMappingRoot() {
		return mappingRoot;
	}

	@Override
	public void accept(INotificationVisitor visitor, ENotificationSeverity severity, ENotificationVisibility visibility) {
		// Arguments reach the visitor as visibility and then severity, the reverse of accept's own
		// parameter order.
		visitor.reportNoMelnevoServerConfigured(visibility, severity, this);
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof NoMelnevoServerConfiguredNotification)) {
			return false;
		}
		NoMelnevoServerConfiguredNotification that = (NoMelnevoServerConfiguredNotification) other;
		return Objects.equals(this.mappingRoot, that.mappingRoot);
	}

	@Override
	public int hashCode() {
		// Hashes only the mapping root, which keeps it consistent with equals.
		return Objects.hashCode(mappingRoot);
	}

	@Override
	public String toString() {
		return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
