package com.melnevo.ide.intellij.util.notification;

import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.notification.NotificationGroup;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.actionSystem.AnActionEvent;

import java.util.function.Consumer;

import javax.swing.Icon;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Utils for creating {@link Notification}s with a "do not ask again" option
 */
public class NotificationUtils {

	/**
	 * Creates a notification containing a single link which needs to be clicked to perform an action
	 *
	 * @param link        the shown link text
	 * @param linkHandler the action to perform
	 */
	public static Notification createNotification(NotificationGroup notificationGroup,
												  NotificationType notificationType, @Nullable Icon icon,
												  String doNotAskId,
												  String doNotAskLabel, String title, String content, String link,
												  Consumer<AnActionEvent> linkHandler) {
		// Delegates to the overload below so the icon and the "do not ask again" option are set up
		// the same way with or without a link.
		Notification notification =
				createNotification(notificationGroup, notificationType, icon, doNotAskId, doNotAskLabel, title,
						content);
		notification.addAction(new NotificationAction(link) {
			@Override
			public void actionPerformed(@NonNull AnActionEvent e, @NonNull Notification notification) {
				// The handler runs before the balloon is hidden, so a handler that throws leaves
				// the balloon shown.
				linkHandler.accept(e);
				notification.hideBalloon();
			}
		});
		return notification;
	}

	/**
	 * Creates a notification without a link
	 */
	public static Notification createNotification(NotificationGroup notificationGroup,
												  NotificationType notificationType, @Nullable Icon icon,
												  String doNotAskId,
												  String doNotAskLabel, String title, String content) {
		Notification notification =
				notificationGroup.createNotification(title, content, notificationType);
		notification.setIcon(icon);
		// Notifications created with the same doNotAskId share one stored "do not ask again"
		// choice.
		notification.configureDoNotAskOption(doNotAskId, doNotAskLabel);
		return notification;
	}

	/**
	 * Creates a notification without a title and link
	 */
	public static Notification createNotification(NotificationGroup notificationGroup,
												  NotificationType notificationType,
												  @Nullable Icon icon,
												  String doNotAskId,
												  String doNotAskLabel, String content) {
		// No title is passed, unlike the overload above; the content is the only text shown.
		Notification notification = notificationGroup.createNotification(content, notificationType);
		notification.setIcon(icon);
		notification.configureDoNotAskOption(doNotAskId, doNotAskLabel);
		return notification;
	}
}
