package com.melnevo.ide.commons.notification.impl.legacy;

import com.melnevo.ide.commons.lang.ToStringHelpers;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.notification.INotification;
import com.melnevo.ide.commons.notification.impl.INotificationVisitor;

import java.util.Objects;

/**
 * Reported if a resource, because of its location, is associated with a Melnevo project, that is not yet known by the IDE.
 */
@Deprecated
public final class MelnevoProjectUnknownNotification
		implements INotification<MelnevoProjectUnknownNotification> {

	private final ResourceReference mappingRoot;

	/**
	 * A null root is rejected, so the comparison in isSubsumedBy always has a value on this side.
	 */
	public MelnevoProjectUnknownNotification(ResourceReference mappingRoot) {
		this.mappingRoot = Objects.requireNonNull(mappingRoot);
	}

	/**
	 * Only the mapping root is compared. Repeated reports for the same root collapse into one.
	 */
	@Override
	public boolean isSubsumedBy(MelnevoProjectUnknownNotification that) {
		return Objects.equals(mappingRoot, that.getMappingRoot());
	}

	@Override
	public void accept(INotificationVisitor visitor) {
		visitor.reportMelnevoProjectUnknown(this);
	}

	public ResourceReference getMappingRoot() {
		return mappingRoot;
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}

}
