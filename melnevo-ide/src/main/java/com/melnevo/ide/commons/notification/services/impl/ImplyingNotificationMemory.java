package com.melnevo.ide.commons.notification.services.impl;

import com.melnevo.ide.commons.notification.INotification;
import com.melnevo.ide.commons.notification.services.INotificationMemory;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A {@link INotificationMemory} that remembers all shown notifications and considers a notification implied if a
 * remembered notification of the same class {@link INotification#implies(INotification) implies} it.
 */
public class ImplyingNotificationMemory implements INotificationMemory {

	/** The remembered notifications, in the order they were shown. */
	private final List<INotification<?>> rememberedNotifications = new ArrayList<>();

	@Override
	public synchronized boolean isImplied(INotification<?> notification) {
		Objects.requireNonNull(notification);
		for (INotification<?> remembered : rememberedNotifications) {
			if (implies(remembered, notification)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public synchronized void remember(INotification<?> notification) {
		rememberedNotifications.add(Objects.requireNonNull(notification));
	}

	/**
	 * Notifications of different classes never imply each other. For the same class, the type parameter of
	 * {@link INotification} is the class itself, so the unchecked cast is safe.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static boolean implies(INotification<?> remembered, INotification<?> notification) {
		if (remembered.getClass() != notification.getClass()) {
			return false;
		}
		return ((INotification) remembered).implies(notification);
	}
}
