/*
 * Stand-in for the IntelliJ Platform class com.intellij.notification.NotificationType, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.notification;

/** The kind of a notification. */
public enum NotificationType {
	/** Information. */
	INFORMATION,
	/** Warning. */
	WARNING,
	/** Error. */
	ERROR
}
