package com.melnevo.ide.commons.notification.impl;

import com.melnevo.ide.commons.lang.IdeToStringHelpers;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.INotification;
import com.melnevo.ide.commons.notification.services.ENotificationVisibility;

import java.util.Objects;

/**
 * Shows a message that the mapping for the given resource did not contain a Melnevo project mapping.
 */
public final class NoMelnevoProjectNotification implements INotification<NoMelnevoProjectNotification> {

	private final ResourceReference resource;

	/**
	 * The resource is mandatory; null throws NullPointerException at construction.
	 */
	public NoMelnevoProjectNotification(ResourceReference resource) {
		this.resource = Objects.requireNonNull(resource);
	}

	public ResourceReference getResource() {
		return resource;
	}

	@Override
	public void accept(INotificationVisitor visitor, ENotificationSeverity severity, ENotificationVisibility visibility) {
		visitor.reportNoMelnevoProject(visibility, severity, this);
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof NoMelnevoProjectNotification)) {
			return false;
		}
		NoMelnevoProjectNotification that = (NoMelnevoProjectNotification) other;
		// Equality depends only on the resource, so the default implies makes repeats for one
		// resource one notification.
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
