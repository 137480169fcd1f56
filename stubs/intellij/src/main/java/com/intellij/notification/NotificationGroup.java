/*
 * Stand-in for the IntelliJ Platform class com.intellij.notification.NotificationGroup, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.notification;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/** A group of notifications sharing an id and a display type. */
public final class NotificationGroup {

	private final String displayId;
	private final NotificationDisplayType displayType;

	/** Creates a group (the platform creates them from plugin.xml). */
	public NotificationGroup(@NotNull String displayId, @NotNull NotificationDisplayType displayType) {
		this.displayId = Objects.requireNonNull(displayId);
		this.displayType = Objects.requireNonNull(displayType);
	}

	/** The group id. */
	public @NotNull String getDisplayId() {
		return displayId;
	}

	/** How the group's notifications are shown. */
	public @NotNull NotificationDisplayType getDisplayType() {
		return displayType;
	}

	/** Creates a notification with title. */
	public @NotNull Notification createNotification(@NotNull String title, @NotNull String content,
			@NotNull NotificationType type) {
		return new Notification(displayId, title, content, type);
	}

	/** Creates a notification without title. */
	public @NotNull Notification createNotification(@NotNull String content, @NotNull NotificationType type) {
		return new Notification(displayId, "", content, type);
	}
}
