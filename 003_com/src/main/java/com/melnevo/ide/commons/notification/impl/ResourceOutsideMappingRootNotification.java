package com.melnevo.ide.commons.notification.impl;

import com.melnevo.ide.commons.lang.ToStringHelpers;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.notification.INotification;

import java.util.Objects;

/** Notification to show when a resource is outside of the mapping root for it. */
public final class ResourceOutsideMappingRootNotification
		implements INotification<ResourceOutsideMappingRootNotification> {
	private final ResourceReference resource;

	/**
	 * Should not be used directly, but only via the methods on {@link Notifications}.
	 */
	public ResourceOutsideMappingRootNotification(ResourceReference resource) {
		// The resource is required. It is the only field and the only basis for subsumption.
		this.resource = Objects.requireNonNull(resource);
	}

	@Override
	public boolean isSubsumedBy(ResourceOutsideMappingRootNotification that) {
		// Subsumption depends entirely on ResourceReference equality, giving one notification per
		// resource outside its mapping root.
		return Objects.equals(resource, that.getResource());
	}

	@Override
	public void accept(INotificationVisitor visitor) {
		visitor.reportResourceOutsideMappingRoot(this);
	}

	public ResourceReference getResource() {
		return resource;
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
