package com.melnevo.ide.commons.notification.impl;

import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.INotification;
import com.melnevo.ide.commons.notification.services.ENotificationVisibility;
import com.melnevo.ide.commons.util.lang.IdeToStringHelpers;

import java.util.Objects;

/**
 * Shows a message that no Melnevo server is configured for the given mapping root.
 */
public final class NoMelnevoServerConfiguredNotification
		implements INotification<NoMelnevoServerConfiguredNotification> {

	private final ResourceReference mappingRoot;

	/**
	 * Creates the notification.
	 *
	 * @param mappingRoot the resource (usually the root of a mapping) for which no server is configured.
	 */
	public NoMelnevoServerConfiguredNotification(ResourceReference mappingRoot) {
		this.mappingRoot = Objects.requireNonNull(mappingRoot);
	}

	/** Returns the resource for which no server is configured. */
	public ResourceReference getMappingRoot() {
		return mappingRoot;
	}

	@Override
	public void accept(INotificationVisitor visitor, ENotificationSeverity severity,
			ENotificationVisibility visibility) {
		visitor.reportNoMelnevoServerConfigured(visibility, severity, this);
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof NoMelnevoServerConfiguredNotification)) {
			return false;
		}
		NoMelnevoServerConfiguredNotification that = (NoMelnevoServerConfiguredNotification) other;
		return Objects.equals(this.mappingRoot, that.mappingRoot);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(mappingRoot);
	}

	@Override
	public String toString() {
		return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
