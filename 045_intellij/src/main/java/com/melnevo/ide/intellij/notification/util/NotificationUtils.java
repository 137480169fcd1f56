package com.melnevo.ide.intellij.notification.util;

import com.intellij.ide.DataManager;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationDisplayType;
import com.intellij.notification.NotificationGroup;
import com.intellij.notification.NotificationListener;
import com.intellij.notification.NotificationType;
import com.intellij.notification.NotificationsConfiguration;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.intellij.util.Consumer;
import com.melnevo.ide.intellij.util.ui.I18nUtils;

public class NotificationUtils {
	/**
	 * Display ids come from localized messages, and registerNotificationSettings() registers
	 * settings under these same ids.
	 */
	private static final NotificationGroup BALLOON_NOTIFICATION_GROUP = NotificationGroup.balloonGroup(
			I18nUtils.getMessage(
					NotificationUtils.class,
					"NotificationUtils.balloonGroup.displayId"
			));
	/**
	 * Log-only group, used for text notifications without a popup.
	 */
	private static final NotificationGroup TEXT_ONLY_NOTIFICATION_GROUP = NotificationGroup.logOnlyGroup(I18nUtils.getMessage(
			NotificationUtils.class,
			"NotificationUtils.textOnlyGroup.displayId"
	));
	private static final String MELNEVO = "Melnevo";

	/**
	 * Explicitly register the notification settings of the balloon and text only notification groups.
	 */
	public static void registerNotificationSettings() {
		NotificationsConfiguration notificationsConfiguration = NotificationsConfiguration.getNotificationsConfiguration();
		// Both groups are logged and not read aloud. Only this group is shown as a balloon.
		notificationsConfiguration.changeSettings(
				BALLOON_NOTIFICATION_GROUP.getDisplayId(),
				NotificationDisplayType.BALLOON,
				true,
				false
		);
		notificationsConfiguration.changeSettings(
				TEXT_ONLY_NOTIFICATION_GROUP.getDisplayId(),
				NotificationDisplayType.NONE,
				true,
				false
		);
	}

	/**
	 * Displays an error balloon notification and the configuration dialog, if the notification is clicked.
	 *
	 * @param title       the title.
	 * @param content     the content.
	 * @param pageToOpen  the page to open when the configuration dialog is shown.
	 */
	public static void displayErrorBalloonWithSettingsDialog(
			String title,
			String content,
			Class<? extends Configurable> pageToOpen
	) {
		// The project given to the listener is the one focused when the balloon is clicked, and it
		// may be null.
		displayBalloonWithClickListener(
				title,
				content,
				NotificationType.ERROR,
				project -> ShowSettingsUtil.getInstance().showSettingsDialog(project, pageToOpen)
		);
	}

	/**
	 * Displays a warning balloon notification with a click listener.
	 *
	 * @param title         the tltle.
	 * @param content       the contents.
	 * @param clickListener the click listener.
	 */
	public static void displayWarningBalloonWithClickListener(
			String title,
			String content,
			Consumer<Project> clickListener
	) {
		displayBalloonWithClickListener(
				title,
				content,
				NotificationType.WARNING,
				clickListener
		);
	}

	/**
	 * Displays an information balloon notification with a click listener.
	 *
	 * @param title         the title.
	 * @param content       the content.
	 * @param clickListener the click listener.
	 */
	public static void displayInfoBalloonWithClickListener(
			String title,
			String content,
			Consumer<Project> clickListener
	) {
		displayBalloonWithClickListener(
				title,
				content,
				NotificationType.INFORMATION,
				clickListener
		);
	}

	private static void displayBalloonWithClickListener(
			String title,
			String content,
			NotificationType notificationType,
			Consumer<Project> clickListener
	) {
		displayBalloonNotification(
				title,
				content,
				notificationType,
				(notification, event) -> {
					// Uses the focus at click time, not the focus when the notification was
					// created.
					Consumer<DataContext> clickHandler = dataContext -> {
						clickListener.consume(dataContext.getData(PlatformDataKeys.PROJECT));
						// Expires only after the listener returns, so a listener that throws leaves
						// the balloon clickable.
						notification.expire();
					};
					DataManager.getInstance().getDataContextFromFocus().doWhenDone(clickHandler);
				}
		);
	}

	/**
	 * Displays an error {@link Notification}.
	 *
	 * @param title        the title.
	 * @param content      the content,
	 * @param notification the listener of the notification.
	 */
	public static void displayErrorBalloonNotification(String title, String content, NotificationListener notification) {
		displayBalloonNotification(
				title,
				content,
				NotificationType.ERROR,
				notification
		);
	}

	private static void displayBalloonNotification(
			String title,
			String content,
			NotificationType notificationType,
			NotificationListener listener
	) {
		Notification notification =
				BALLOON_NOTIFICATION_GROUP.createNotification(title, content, notificationType, listener);

		notifyProject(notification);
	}

	/**
	 * Display a text only notification in the status bar.
	 *
	 * @param message the message content.
	 */
	public static void displayErrorTextNotification(String message) {
		displayTextOnlyNotification(MELNEVO, message, NotificationType.ERROR);
	}

	/**
	 * Displays a warning text only notification in the status bar.
	 *
	 * @param message the mesage to display.
	 */
	public static void displayWarningTextNotification(String message) {
		displayTextOnlyNotification(MELNEVO, message, NotificationType.WARNING);
	}

	/**
	 * Displays a text only notification in the status bar.
	 *
	 * @param message the message content.
	 */
	public static void displayInfoTextNotification(String message) {
		displayTextOnlyNotification(MELNEVO, message, NotificationType.INFORMATION);
	}

	private static void displayTextOnlyNotification(
			String title,
			String content,
			NotificationType notificationType
	) {
		Notification notification =
				TEXT_ONLY_NOTIFICATION_GROUP.createNotification(title, content, notificationType, null);

		notifyProject(notification);
	}

	/**
	 * Both the project lookup and the notify() call are deferred. The notification appears only
	 * after this method returns, in whichever project has focus then, or with a null project if
	 * none does.
	 */
	private static void notifyProject(Notification notification) {
		// fetch the latest data context, and notify the current project
		Consumer<DataContext> projectNotifier = (dataContext) ->
				notification.notify(dataContext.getData(PlatformDataKeys.PROJECT));
		// invokeLater lets callers on any thread use this, since the focus lookup then runs on the
		// UI thread.
		ApplicationManager.getApplication()
				.invokeLater(() -> DataManager.getInstance().getDataContextFromFocus().doWhenDone(projectNotifier));
	}
}
