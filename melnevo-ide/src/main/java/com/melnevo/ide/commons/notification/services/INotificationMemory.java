package com.melnevo.ide.commons.notification.services;

import com.melnevo.ide.commons.notification.INotification;

/**
 * Remembers the notifications that have been shown to the user, so that notifications the user has effectively
 * already seen need not be shown again.
 */
public interface INotificationMemory {

	/**
	 * Returns whether a remembered notification implies the given one, i.e. whether the user has effectively already
	 * seen it.
	 */
	boolean isImplied(INotification<?> notification);

	/** Remembers that the given notification has been shown to the user. */
	void remember(INotification<?> notification);
}
