package com.melnevo.ide.commons.notification.services;

/**
 * Encapsulates the visibility of a notification.
 */
public enum ENotificationVisibility {
	/**
	 * Invisible notifications are not shown at all, e.g. because the user has already seen a notification that
	 * implies them.
	 */
	INVISIBLE,

	/**
	 * Subtle notifications are the least intrusive ones. The user may easily
	 * overlook them.
	 */
	SUBTLE,

	/**
	 * Unobtrusive notifications should be perceived by the user, but are not
	 * more important than the tasks that the user is currently doing.
	 */
	UNOBTRUSIVE,

	/**
	 * Obtrusive notifications are the most intrusive ones. They are used for
	 * error notifications caused directly by the user.
	 */
	OBTRUSIVE
}
