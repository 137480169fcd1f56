/*
 * Names a resource for which no project mapping was found. The Notifications factory creates it
 * for the NO_MAPPING_FOUND problem, and accept dispatches it to the visitor's no-mapping-found
 * report.
 */
package com.melnevo.ide.commons.notification.impl;

import com.melnevo.ide.commons.lang.IdeToStringHelpers;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.INotification;
import com.melnevo.ide.commons.notification.services.ENotificationVisibility;

import java.util.Objects;

/** Shows a message that no TS project found for the given resource. */
public final class NoMappingFoundNotification implements INotification<NoMappingFoundNotification> {

	private final ResourceReference resource;

	/**
	 * The resource is required; a null throws NullPointerException.
	 */
	public NoMappingFoundNotification(ResourceReference resource) {
		this.resource = Objects.requireNonNull(resource);
	}

	public ResourceReference getResource() {
		return resource;
	}

	/**
	 * implies is inherited, so one notification implies another only for an equal resource.
	 */
	@Override
	public void accept(INotificationVisitor visitor, ENotificationSeverity severity, ENotificationVisibility visibility) {
		visitor.reportNoMappingFound(visibility, severity, this);
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof NoMappingFoundNotification)) {
			return false;
		}
		NoMappingFoundNotification that = (NoMappingFoundNotification) other;
		return Objects.equals(this.resource, that.resource);
	}

	/**
	 * Hashes the single resource field, consistent with equals.
	 */
	@Override
	public int hashCode() {
		return Objects.hashCode(resource);
	}

	@Override
	public String toString() {
		return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
