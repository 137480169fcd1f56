package com.melnevo.ide.commons.notification.impl;

import com.melnevo.ide.commons.lang.IdeToStringHelpers;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.INotification;
import com.melnevo.ide.commons.notification.services.ENotificationVisibility;

import java.util.Objects;

/**
 * Notification for a resource that is not Melnevo enabled. The constructor rejects a null
 * resource, so equals, hashCode and implies never see one.
 */
public final class ResourceNotMelnevoEnabledNotification implements INotification<ResourceNotMelnevoEnabledNotification> {

	private final ResourceReference resource;

	public ResourceNotMelnevoEnabledNotification(ResourceReference resource) {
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
	public boolean implies(ResourceNotMelnevoEnabledNotification that) {
		// The check runs from this resource toward the other one, so swapping the two
		// notifications can change the result.
		return resource.isAtOrBelow(that.resource);
	}

	@Override
	public void accept(INotificationVisitor visitor, ENotificationSeverity severity,
			ENotificationVisibility visibility) {
		// The visitor takes visibility before severity, the reverse of this method's parameter
		// order.
		visitor.reportResourceNotMelnevoEnabled(visibility, severity, this);
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof ResourceNotMelnevoEnabledNotification)) {
			return false;
		}
		ResourceNotMelnevoEnabledNotification that = (ResourceNotMelnevoEnabledNotification) other;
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
