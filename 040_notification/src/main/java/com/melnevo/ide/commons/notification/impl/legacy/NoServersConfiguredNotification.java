/*
 * Stateless notification whose accept forwards to the visitor's reportNoServerConfigured.
 */
package com.melnevo.ide.commons.notification.impl.legacy;

import com.melnevo.commons.lang.ToStringHelpers;
import com.melnevo.ide.commons.notification.INotification;
import com.melnevo.ide.commons.notification.impl.INotificationVisitor;

/**
 * Legacy notification.
 *
 * @obsoleted in favor of TOML-based notifications.
 */
@Deprecated
public final class NoServersConfiguredNotification implements INotification<NoServersConfiguredNotification> {

	/**
	 * Returns true for every argument: with no fields, any two instances are indistinguishable, so
	 * each counts as subsumed by any other.
	 */
	@Override
	public boolean isSubsumedBy(NoServersConfiguredNotification that) {
		return true;
	}

	@Override
	public void accept(INotificationVisitor visitor) {
		visitor.reportNoServerConfigured(this);
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
