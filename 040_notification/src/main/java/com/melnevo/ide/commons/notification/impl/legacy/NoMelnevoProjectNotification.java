/*
 * Has the same shape as the other root-based legacy notifications, but accept dispatches to
 * reportNoMelnevoProject. The non-null mapping root is the only state and the only input to
 * isSubsumedBy.
 */
package com.melnevo.ide.commons.notification.impl.legacy;

import com.melnevo.commons.lang.ToStringHelpers;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.notification.INotification;
import com.melnevo.ide.commons.notification.impl.INotificationVisitor;

import java.util.Objects;

/** Legacy notification. */
@Deprecated
public final class NoMelnevoProjectNotification implements INotification<NoMelnevoProjectNotification> {

	private final ResourceReference mappingRoot;
	/** Constructor. */
	public NoMelnevoProjectNotification(ResourceReference mappingRoot) {
		this.mappingRoot = Objects.requireNonNull(mappingRoot);
	}


	/**
	 * Relies on ResourceReference equals, so two instances built from equal references match even
	 * when they are distinct objects.
	 */
	@Override
	public boolean isSubsumedBy(NoMelnevoProjectNotification that) {
		return Objects.equals(mappingRoot, that.getMappingRoot());
	}

	@Override
	public void accept(INotificationVisitor visitor) {
		visitor.reportNoMelnevoProject(this);
	}

	public ResourceReference getMappingRoot() {
		return mappingRoot;
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}

}
