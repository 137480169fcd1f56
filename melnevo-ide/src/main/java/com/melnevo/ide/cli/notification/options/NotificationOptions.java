/*
 * Declares two hidden picocli options: one picks how notifications are rendered, the other tells
 * whether the command was triggered directly or ran as a background side effect. Picocli turns
 * each option string into the enum constant with that name and hands it to the setter. The getters
 * return the result after parsing.
 */
package com.melnevo.ide.cli.notification.options;

import com.melnevo.ide.commons.notification.ENotificationCause;

import picocli.CommandLine;

/**
 * Options for handling notifications.
 */
public class NotificationOptions {

	public enum Format {

		/** Regular human-readable notifications. */
		STANDARD,

		/** Notifications for internal use by Visual Studio Code. */
		INTERNAL_VSCODE
	}

	/**
	 * Starts at the same value as the option's defaultValue, so the getter returns STANDARD even
	 * before picocli fills this object.
	 */
	private Format notificationFormat = Format.STANDARD;

	@CommandLine.Option(names = "--notification-format", hidden = true, defaultValue = "STANDARD", description = "The format to use "
			+ "for any notifications, i.e., errors or warnings: human-readable (STANDARD, the default) or "
			+ "INTERNAL_VSCODE.")
	public void setNotificationFormat(Format notificationFormat) {
		this.notificationFormat = notificationFormat;
	}

	public Format getNotificationFormat() {
		return notificationFormat;
	}

	/**
	 * Starts at DIRECT for the same reason, matching the option's default.
	 */
	private ENotificationCause notificationCause = ENotificationCause.DIRECT;

	@CommandLine.Option(names = "--notification-cause", hidden = true, defaultValue = "DIRECT", description = "The cause of this command: "
			+ "DIRECT (the user explicitly triggered it) or INDIRECT (it ran as a background side-effect).")
	public void setNotificationCause(ENotificationCause notificationCause) {
		this.notificationCause = notificationCause;
	}

	public ENotificationCause getNotificationCause() {
		return notificationCause;
	}
}
