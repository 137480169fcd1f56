package com.melnevo.ide.commons.notification.impl;

import com.melnevo.ide.commons.lang.IdeToStringHelpers;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.INotification;
import com.melnevo.ide.commons.notification.services.ENotificationVisibility;

import java.util.Objects;

/**
 * Notification for a resource outside version control. The constructor rejects null, so every
 * other method can dereference the resource without a check.
 */
public final class ResourceNotUnderVersionControlNotification
		implements INotification<ResourceNotUnderVersionControlNotification> {

	private final ResourceReference resource;

	public ResourceNotUnderVersionControlNotification(ResourceReference resource) {
		this.resource = Objects.requireNonNull(resource);
	}

	public ResourceReference getResource() {
		return resource;
	}

	/**
	 * Returns whether this notification implies the given one, i.e. whether this notification's resource is at or
	 * below the resource of the given notification.
	 *
	 * @param that the notification to compare against
	 * @return true if this notification's resource is at or below the other's resource
	 */
	@Override
	public boolean implies(ResourceNotUnderVersionControlNotification that) {
		// The check is directional, from this resource toward the other. A.implies(B) being true
		// says nothing about B.implies(A).
		return resource.isAtOrBelow(that.resource);
	}

	@Override
	public void accept(INotificationVisitor visitor, ENotificationSeverity severity,
			ENotificationVisibility visibility) {
		// Visibility is passed before severity, the reverse of how accept receives them.
		visitor.reportResourceNotUnderVersionControl(visibility, severity, this);
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof ResourceNotUnderVersionControlNotification)) {
			return false;
		}
		ResourceNotUnderVersionControlNotification that = (ResourceNotUnderVersionControlNotification) other;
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
