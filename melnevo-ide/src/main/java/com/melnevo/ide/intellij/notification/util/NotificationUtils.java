package com.melnevo.ide.intellij.notification.util;

import com.intellij.ide.DataManager;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationGroupManager;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.intellij.util.Consumer;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.jetbrains.annotations.NotNull;

/** Utility methods for interaction with Intellij notifications */
public class NotificationUtils {

	/**
	 * Both IDs must match notification groups registered for the plugin, since the lookups below
	 * find groups only by ID.
	 */
	private static final String BALLOON_NOTIFICATION_GROUP_ID = "com.melnevo.ide.intellij.notification.group.balloon";
	private static final String TEXT_ONLY_NOTIFICATION_GROUP_ID = "com.melnevo.ide.intellij.notification.group.text";
	private static final String MELNEVO = "Melnevo";

	/**
	 * Returns a {@link Consumer} for an action event that opens the settings dialog for the given configurable.
	 */
	public static Consumer<AnActionEvent> showingSettingsDialog(Class<? extends Configurable> settingsDialogClass) {
		// The project is read from the event when the link is clicked, not when this consumer is
		// built.
		return event -> ShowSettingsUtil.getInstance().showSettingsDialog(event.getProject(), settingsDialogClass);
	}

	/**
	 * Displays a balloon with an additional link to the click handler.
	 *
	 * @see #displayBalloon(NotificationType, Project, String, String)
	 */
	public static void displayBalloon(
			NotificationType notificationType, @Nullable Project project, String title, String content, String link,
			Consumer<AnActionEvent> linkHandler, ActionUpdateThread actionUpdateThread
	) {
		Notification notification = createBallonNotification(notificationType, title, content);
		// Being dumb-aware keeps the link usable while the IDE is indexing.
		DumbAwareAction clickHandler = new DumbAwareAction(link) {
			@Override
			public void actionPerformed(@NonNull AnActionEvent e) {
				linkHandler.consume(e);
			}

			@Override
			public @NotNull ActionUpdateThread getActionUpdateThread() {
				// Uses the update thread the caller picked instead of the platform default.
				return actionUpdateThread;
			}
		};
		notification.addAction(clickHandler);
		notifyProject(notification, project);
	}

	/**
	 * Displays a balloon with the given type and text.
	 *
	 * @param project The project that will receive this event; may be null.
	 */
	public static void displayBalloon(NotificationType notificationType, @Nullable Project project, String title,
									  String content) {
		notifyProject(createBallonNotification(notificationType, title, content), project);
	}

	/**
	 * Creates a balloon notification with the given title and content; the notification's style is defined by the
	 * given type.
	 */
	private static Notification createBallonNotification(NotificationType notificationType, String title,
														 String content) {
		return NotificationGroupManager.getInstance().getNotificationGroup(BALLOON_NOTIFICATION_GROUP_ID)
				.createNotification(title, content, notificationType);
	}

	/**
	 * Prints the text to the notification window with the given type.
	 *
	 * @param project The project associated with this notification; may be null.
	 */
	public static void displayLogText(NotificationType notificationType, @Nullable Project project, String text) {
		// Text-only messages always carry the fixed title Melnevo.
		notifyProject(NotificationGroupManager.getInstance().getNotificationGroup(TEXT_ONLY_NOTIFICATION_GROUP_ID)
				.createNotification(MELNEVO, text, notificationType), project);
	}

	/**
	 * Notifies the given project with the given notification.
	 *
	 * @param project The project to notify; if null the focused project will be notified.
	 */
	private static void notifyProject(Notification notification, @Nullable Project project) {
		if (project != null) {
			// Showing is deferred to the event dispatch thread, so callers on background threads
			// may use these methods.
			ApplicationManager.getApplication().invokeLater(() -> notification.notify(project));
		} else {
			// Without a project, the project of the focused component is looked up asynchronously
			// and passed on as found, which can still be none.
			ApplicationManager.getApplication().invokeLater(
					() -> DataManager.getInstance().getDataContextFromFocusAsync()
							.onSuccess(c -> notification.notify(c.getData(PlatformDataKeys.PROJECT))));
		}
	}

}
