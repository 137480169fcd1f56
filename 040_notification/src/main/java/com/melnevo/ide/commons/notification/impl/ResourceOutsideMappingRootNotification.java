package com.melnevo.ide.commons.notification.impl;

import com.melnevo.commons.lang.ToStringHelpers;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.notification.INotification;

import java.util.Objects;

/**
 * Notifies the user that the server has been found for the given resource, but the resource is outside the root
 * directory of the mapping configuration.
 */
public final class ResourceOutsideMappingRootNotification
		implements INotification<ResourceOutsideMappingRootNotification> {

	private final ResourceReference resource;

	/**
	 * The resource is required; a null one throws NullPointerException.
	 */
	public ResourceOutsideMappingRootNotification(ResourceReference resource) {
		this.resource = Objects.requireNonNull(resource);
	}

	/**
	 * Subsumed only by a notification for an equal resource, as decided by
	 * ResourceReference.equals. Each distinct resource stays a separate notification.
	 */
	@Override
	public boolean isSubsumedBy(ResourceOutsideMappingRootNotification that) {
		return Objects.equals(this.resource, that.getResource());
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
