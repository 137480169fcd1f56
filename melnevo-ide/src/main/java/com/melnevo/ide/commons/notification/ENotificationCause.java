package com.melnevo.ide.commons.notification;

/** The cause for why a particular {@link INotification} has been issued. */
public enum ENotificationCause {
	/** The user initiated a Melnevo-related action directly. */
	DIRECT,
	/** The notification results indirectly from the user's actions. */
	INDIRECT,
}
