package com.melnevo.ide.commons.notification.services.impl;

import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.impl.INotificationVisitor;
import com.melnevo.ide.commons.notification.impl.SapMelnevoSyncTimeoutNotification;
import com.melnevo.ide.commons.notification.services.ENotificationVisibility;

/**
 * Mixin for {@link INotificationVisitor}s of hosts without the SAP integration. The SAP notifications are never
 * reported there, so receiving one is an error.
 */
public interface SapIntegrationNotificationsUnsupported extends INotificationVisitor {

	@Override
	default void reportSapMelnevoSyncTimeout(ENotificationVisibility visibility, ENotificationSeverity severity,
			SapMelnevoSyncTimeoutNotification notification) {
		throw new UnsupportedOperationException("The SAP integration is not supported here: " + notification);
	}
}
