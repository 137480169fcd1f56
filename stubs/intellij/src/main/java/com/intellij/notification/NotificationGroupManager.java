/*
 * Stand-in for the IntelliJ Platform class com.intellij.notification.NotificationGroupManager, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.notification;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Knows the notification groups (the platform reads them from plugin.xml; here they are
 * registered with {@link #registerNotificationGroup}) and collects the notifications shown.
 */
public final class NotificationGroupManager {

	private static final NotificationGroupManager INSTANCE = new NotificationGroupManager();

	private final Map<String, NotificationGroup> groups = new ConcurrentHashMap<>();
	private final List<Notification> shown = new ArrayList<>();

	/** The manager. */
	public static @NotNull NotificationGroupManager getInstance() {
		return INSTANCE;
	}

	/** The group of that id, or null if none is registered. */
	public @Nullable NotificationGroup getNotificationGroup(@NotNull String groupId) {
		return groups.get(groupId);
	}

	/** Registers a group. */
	public void registerNotificationGroup(@NotNull NotificationGroup group) {
		groups.put(group.getDisplayId(), Objects.requireNonNull(group));
	}

	/** The notifications shown so far, oldest first. */
	public synchronized @NotNull List<Notification> getShownNotifications() {
		return List.copyOf(shown);
	}

	/* package */ synchronized void shown(Notification notification) {
		shown.add(notification);
	}
}
