/*
 * Notification for a resource that has no mapping configuration. It wraps a single non-null
 * ResourceReference. One notification is subsumed by another only when their resources are equal
 * under ResourceReference's own equals, and accept routes it to the visitor's
 * reportNoMappingFound.
 */
package com.melnevo.ide.commons.notification.impl;

import com.melnevo.commons.lang.ToStringHelpers;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.notification.INotification;

import java.util.Objects;

/** Notifies the user that there is currently no mapping configuration for the given resource. */
public final class NoMappingFoundNotification implements INotification<NoMappingFoundNotification> {

	private final ResourceReference resource;

	public NoMappingFoundNotification(ResourceReference resource) {
		this.resource = Objects.requireNonNull(resource);
	}

	@Override
	public boolean isSubsumedBy(NoMappingFoundNotification that) {
		// Subsumption depends entirely on ResourceReference equality, so duplicates are detected
		// only as precisely as that equals method allows.
		return Objects.equals(this.resource, that.getResource());
	}

	@Override
	public void accept(INotificationVisitor visitor) {
		visitor.reportNoMappingFound(this);
	}

	public ResourceReference getResource() {
		return resource;
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}

}
