/*
 * Represents a resource whose mapping lacks a project mapping, and holds one non-null resource
 * reference. Calling accept passes the notification, with the caller's severity and visibility, to
 * the matching visitor callback. Equality and hashing depend on the resource alone.
 */
package com.melnevo.ide.commons.notification.impl;

import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.INotification;
import com.melnevo.ide.commons.notification.services.ENotificationVisibility;
import com.melnevo.ide.commons.util.lang.IdeToStringHelpers;

import java.util.Objects;

/**
 * Shows a message that the mapping for the given resource did not contain a Melnevo project mapping.
 */
public final class NoMelnevoProjectConfiguredNotification implements INotification<NoMelnevoProjectConfiguredNotification> {

	private final ResourceReference resource;

	public NoMelnevoProjectConfiguredNotification(ResourceReference resource) {
		// Null is rejected here, so equals and hashCode never see a null resource.
		this.resource = Objects.requireNonNull(resource);
	}

	public ResourceReference getResource() {
		return resource;
	}

	@Override
	public void accept(INotificationVisitor visitor, ENotificationSeverity severity, ENotificationVisibility visibility) {
		// The visitor takes visibility before severity, the reverse of this method's parameter
		// order.
		visitor.reportNoMelnevoProjectConfigured(visibility, severity, this);
	}

	@Override
	public boolean equals(Object other) {
		// Also returns false for null, because instanceof is false for null.
		if (!(other instanceof NoMelnevoProjectConfiguredNotification)) {
			return false;
		}
		NoMelnevoProjectConfiguredNotification that = (NoMelnevoProjectConfiguredNotification) other;
		return Objects.equals(this.resource, that.resource);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(resource);
	}

	@Override
	public String toString() {
		return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
