package com.melnevo.ide.commons.notification.services.impl;

import com.melnevo.ide.commons.notification.INotification;
import com.melnevo.ide.commons.notification.services.INotificationMemory;

/**
 * A {@link INotificationMemory} that remembers nothing, so every notification is shown. Suited for short-lived
 * programs that report each problem exactly when it happens.
 */
public class AmnesiacNotificationMemory implements INotificationMemory {

	@Override
	public boolean isImplied(INotification<?> notification) {
		return false;
	}

	@Override
	public void remember(INotification<?> notification) {
		// Nothing is remembered by design.
	}
}
