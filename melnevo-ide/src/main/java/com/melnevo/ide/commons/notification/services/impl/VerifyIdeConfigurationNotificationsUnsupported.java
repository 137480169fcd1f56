package com.melnevo.ide.commons.notification.services.impl;

import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.impl.INotificationVisitor;
import com.melnevo.ide.commons.notification.impl.UnexpectedResourceTypeNotification;
import com.melnevo.ide.commons.notification.services.ENotificationVisibility;

/**
 * Mixin for {@link INotificationVisitor}s that are never used to verify the IDE configuration. The notifications only
 * that verification reports are never reported there, so receiving one is an error.
 */
public interface VerifyIdeConfigurationNotificationsUnsupported extends INotificationVisitor {

	@Override
	default void reportUnexpectedResourceType(ENotificationVisibility visibility, ENotificationSeverity severity,
			UnexpectedResourceTypeNotification notification) {
		throw new UnsupportedOperationException(
				"Verifying the IDE configuration is not supported here: " + notification);
	}
}
