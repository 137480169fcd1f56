/*
 * Gives reportNoServerConfigured and reportMappingRootNotConfigured default bodies that throw
 * IllegalStateException. These are exactly the two legacy methods the pre-commit 3 mixin leaves
 * without a default, so the two mixins never supply conflicting defaults.
 */
package com.melnevo.ide.commons.notification.services.impl;

import com.melnevo.ide.commons.notification.impl.legacy.ILegacyNotificationVisitor;
import com.melnevo.ide.commons.notification.impl.legacy.MappingRootNotConfiguredNotification;
import com.melnevo.ide.commons.notification.impl.legacy.NoServersConfiguredNotification;

/** Obsoleted by .melnevo.toml support. */
public interface ITomlNotificationVisitorMixin extends ILegacyNotificationVisitor {

	@Override
	default void reportNoServerConfigured(NoServersConfiguredNotification notification) {
		throw new IllegalStateException("Obsoleted by .melnevo.toml support");
	}

	@Override
	default void reportMappingRootNotConfigured(MappingRootNotConfiguredNotification notification) {
		throw new IllegalStateException("Obsoleted by .melnevo.toml support");
	}

}
