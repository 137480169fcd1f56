/*
 * Ties a non-null mapping root reference to a notification that accept forwards to the visitor's
 * reportMappingRootNotConfigured. isSubsumedBy compares roots with ResourceReference equality, so
 * two instances for equal roots match.
 */
package com.melnevo.ide.commons.notification.impl.legacy;

import com.melnevo.commons.lang.ToStringHelpers;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.notification.INotification;
import com.melnevo.ide.commons.notification.impl.INotificationVisitor;

import java.util.Objects;

/**
 * Legacy notification.
 *
 * @obsoleted in favor of TOML-based notifications.
 */
@Deprecated
public final class MappingRootNotConfiguredNotification
		implements INotification<MappingRootNotConfiguredNotification> {

	/**
	 * Set once in the constructor and never null, so isSubsumedBy and callers of getMappingRoot
	 * need no null checks.
	 */
	private final ResourceReference mappingRoot;

	/** Constructor. */
	public MappingRootNotConfiguredNotification(ResourceReference mappingRoot) {
		this.mappingRoot = Objects.requireNonNull(mappingRoot);
	}

	@Override
	public boolean isSubsumedBy(MappingRootNotConfiguredNotification that) {
		return Objects.equals(this.mappingRoot, that.getMappingRoot());
	}

	@Override
	public void accept(INotificationVisitor visitor) {
		visitor.reportMappingRootNotConfigured(this);
	}

	public ResourceReference getMappingRoot() {
		return mappingRoot;
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
