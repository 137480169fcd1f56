/*
 * Immutable notification that a resource has an unsupported type, reported through the visitor's
 * unsupported-type method. The resource reference is required and is the only basis for equality
 * and hashing.
 */
package com.melnevo.ide.commons.notification.impl;

import com.melnevo.ide.commons.lang.IdeToStringHelpers;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.INotification;
import com.melnevo.ide.commons.notification.services.ENotificationVisibility;

import java.util.Objects;

public final class UnsupportedTypeNotification implements INotification<UnsupportedTypeNotification> {

	private final ResourceReference resource;

	public UnsupportedTypeNotification(ResourceReference resource) {
		this.resource = Objects.requireNonNull(resource);
	}

	public ResourceReference getResource() {
		return resource;
	}

	@Override
	public void accept(INotificationVisitor visitor, ENotificationSeverity severity,
			ENotificationVisibility visibility) {
		// The dispatch target is reportResourceHasUnsupportedType, and visibility is passed ahead
		// of severity.
		visitor.reportResourceHasUnsupportedType(visibility, severity, this);
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof UnsupportedTypeNotification)) {
			return false;
		}
		UnsupportedTypeNotification that = (UnsupportedTypeNotification) other;
		// Resource equality is delegated to ResourceReference.equals, so two notifications for
		// equal references count as one in hashed collections.
		return Objects.equals(resource, that.resource);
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
