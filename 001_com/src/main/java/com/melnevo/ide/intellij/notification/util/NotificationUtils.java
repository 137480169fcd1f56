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

/**
 * Critical messages go to a balloon group, and all others go to a log-only group.
 */
public class NotificationUtils {

	private static final NotificationGroup BALLOON_NOTIFICATION_GROUP =
			NotificationGroup.balloonGroup("Melnevo Messages (Critical)");
	private static final NotificationGroup TEXT_ONLY_NOTIFICATION_GROUP =
			NotificationGroup.logOnlyGroup("Melnevo Messages");

	private static final String MELNEVO = "Melnevo";

	/**
	 * Registers the default display settings for the notification groups: balloons for the critical group and no
	 * popup for the text-only group.
	 */
	public static void registerNotificationSettings() {
		NotificationsConfiguration notificationsConfiguration =
				NotificationsConfiguration.getNotificationsConfiguration();

		// Both groups keep logging (true) and neither is read aloud (false). Only the display type
		// differs between them.
		notificationsConfiguration.changeSettings(
				BALLOON_NOTIFICATION_GROUP.getDisplayId(),
				NotificationDisplayType.BALLOON, true, false);
		notificationsConfiguration.changeSettings(
				TEXT_ONLY_NOTIFICATION_GROUP.getDisplayId(), NotificationDisplayType.NONE, true, false);
	}

	/**
	 * Displays an error notification balloon that opens the IntelliJ IDEA settings dialog when clicked.
	 *
	 * @param title                The title of the notification balloon.
	 * @param content              The content of the notification balloon.
	 * @param clickTargetSettings  The class of the component inside the settings dialog that should be focused.
	 */
	@SuppressWarnings("SameParameterValue")
	public static void displayErrorBalloonWithSettingsDialog(String title, String content,
															 Class<? extends Configurable> clickTargetSettings) {
		// The given Configurable class picks the page that the settings dialog opens on, for
		// whichever project has focus when clicked.
		displayBalloonWithClickListener(title, content, NotificationType.ERROR,
				project -> ShowSettingsUtil.getInstance().showSettingsDialog(project, clickTargetSettings));
	}

	/**
	 * Displays an warning notification balloon with a click listener.
	 *
	 * @param title                The title of the notification balloon.
	 * @param content              The content of the notification balloon.
	 * @param clickListener        The click listener that is executed whenever someone clicks.
	 */
	@SuppressWarnings("SameParameterValue")
	public static void displayWarningBalloonWithClickListener(String title, String content,
															  Consumer<Project> clickListener) {
		displayBalloonWithClickListener(title, content, NotificationType.WARNING, clickListener);
	}

	/**
	 * Displays an info notification balloon with a click listener.
	 *
	 * @param title                The title of the notification balloon.
	 * @param content              The content of the notification balloon.
	 * @param clickListener        The click listener that is executed whenever someone clicks.
	 */
	public static void displayInfoBalloonWithClickListener(String title, String content,
														   Consumer<Project> clickListener) {
		displayBalloonWithClickListener(title, content, NotificationType.INFORMATION, clickListener);
	}

	private static void displayBalloonWithClickListener(String title, String content,
														NotificationType notificationType,
														Consumer<Project> notificationConsumer) {
		// The project is looked up when the link is clicked, not when the balloon is created. The
		// listener therefore acts on the project focused at click time.
		displayBalloonNotification(title, content, notificationType, (notification, event) -> {
			Consumer<DataContext> clickHandler = dataContext -> {
				Project project = dataContext.getData(PlatformDataKeys.PROJECT);
				notificationConsumer.consume(project);
				// Expiring after the consumer runs removes the balloon, so a second click cannot
				// repeat the action.
				notification.expire();
			};
			DataManager.getInstance().getDataContextFromFocus().doWhenDone(clickHandler);
		});
	}

	public static void displayErrorBalloonNotification(String title, String content, NotificationListener listener) {
		displayBalloonNotification(title, content, NotificationType.ERROR, listener);
	}

	private static void displayBalloonNotification(String title, String content, NotificationType type,
												   NotificationListener listener) {
		Notification notification = BALLOON_NOTIFICATION_GROUP.createNotification(title, content, type, listener);
		notifyProject(notification);
	}

	public static void displayErrorTextNotification(String content) {
		displayTextOnlyNotification(MELNEVO, content, NotificationType.ERROR);
	}

	public static void displayWarningTextNotification(String content) {
		displayTextOnlyNotification(MELNEVO, content, NotificationType.WARNING);
	}

	public static void displayInfoTextNotification(String content) {
		displayTextOnlyNotification(MELNEVO, content, NotificationType.INFORMATION);
	}

	private static void displayTextOnlyNotification(String title, String content, NotificationType type) {
		// A null listener means the notification has no clickable link handling.
		Notification notification = TEXT_ONLY_NOTIFICATION_GROUP
				.createNotification(title, content, type, null);

		notifyProject(notification);
	}

	/**
	 * Displays the notification in the currently open project by getting the active data context and subsequently
	 * notifying the corresponding project.
	 *
	 * @param notification The notification to be displayed.
	 */
	private static void notifyProject(Notification notification) {
		// Notifying is deferred with invokeLater and waits until the focused data context
		// resolves. These methods may be called from any thread, and the notification appears
		// after they return.
		Consumer<DataContext> projectUpdater =
				dataContext -> notification.notify(dataContext.getData(PlatformDataKeys.PROJECT));
		ApplicationManager.getApplication().invokeLater(() ->
				DataManager.getInstance().getDataContextFromFocus().doWhenDone(projectUpdater));
	}

}
