package com.melnevo.ide.commons.notification.impl;

import com.melnevo.ide.commons.lang.ToStringHelpers;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.notification.INotification;

import java.util.Objects;

/** Notification to show when no mapping could be found for the given resource. */
public final class NoMappingFoundNotification implements INotification<NoMappingFoundNotification> {
	private final ResourceReference resource;

	/**
	 * Should not be used directly, but only via the methods on {@link Notifications}.
	 */
	public NoMappingFoundNotification(ResourceReference resource) {
		// The resource is required. It is the only field and the only basis for subsumption.
		this.resource = Objects.requireNonNull(resource);
	}

	@Override
	public boolean isSubsumedBy(NoMappingFoundNotification that) {
		// Subsumption depends entirely on ResourceReference equality, giving one notification per
		// resource.
		return Objects.equals(resource, that.getResource());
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
