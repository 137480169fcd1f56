/*
 * Stand-in for the IntelliJ Platform class com.intellij.notification.NotificationDisplayType, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.notification;

/** How the notifications of a group are shown. */
public enum NotificationDisplayType {
	/** Only in the log. */
	NONE,
	/** A balloon that hides after a while. */
	BALLOON,
	/** A balloon that stays until closed. */
	STICKY_BALLOON,
	/** A tool window balloon. */
	TOOL_WINDOW
}
