/*
 * Stand-in for the IntelliJ Platform class com.intellij.notification.NotificationAction, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.notification;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.DumbAwareAction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A link action of a notification. */
public abstract class NotificationAction extends DumbAwareAction {

	/** Creates a link with the text. */
	public NotificationAction(@Nullable String text) {
		super(text);
	}

	/** Performs the link for the notification. */
	public abstract void actionPerformed(@NotNull AnActionEvent e, @NotNull Notification notification);

	/** Without a notification at hand, nothing is done. */
	@Override
	public final void actionPerformed(@NotNull AnActionEvent e) {
	}
}
