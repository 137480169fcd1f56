package com.melnevo.ide.commons.notification;

/**
 * The severity of an {@link INotification}. The constants are declared from the least to the most severe one, so
 * {@link #compareTo(Enum)} orders them by severity.
 */
public enum ENotificationSeverity {

	/** Something the user should know about, but the action could (partly) proceed. */
	WARNING,

	/** Something went wrong and the user's action could not be completed. */
	ERROR
}
