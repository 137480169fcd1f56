/*
 * Keeps reported notifications in memory instead of printing them. Each report goes through the
 * visibility oracle first. Anything not judged invisible is stored with its severity and the
 * visibility chosen for it. The getter and the error check both read this one list, so they always
 * agree.
 */
package com.melnevo.ide.cli.notification.services;

import com.google.common.collect.ImmutableList;
import com.melnevo.ide.commons.notification.ENotificationCause;
import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.INotification;
import com.melnevo.ide.commons.notification.services.ENotificationVisibility;
import com.melnevo.ide.commons.notification.services.impl.ImplyingNotificationMemory;
import com.melnevo.ide.commons.notification.services.impl.NotificationVisibilityOracle;

import java.util.ArrayList;
import java.util.List;

/**
 * Captures all incoming notifications, applying custom logic to determine their visibility. The notifications are not
 * output; instead, {@link #getNotifications()} can be called to access them.
 */
public class CapturingNotificationService implements ICapturingNotificationService {

	private final List<CapturedNotification> notifications = new ArrayList<>();

	private final NotificationVisibilityOracle visibilityOracle = new NotificationVisibilityOracle(
			ImplyingNotificationMemory::new);

	@Override
	public void reportNotification(ENotificationCause cause, ENotificationSeverity severity,
			INotification<?> notification) {
		var visibility = visibilityOracle.decideVisibility(cause, severity, notification);
		// Invisible notifications are dropped here entirely. An error judged invisible therefore
		// never makes hasErrorsNotified return true.
		if (visibility != ENotificationVisibility.INVISIBLE) {
			notifications.add(new CapturedNotification(severity, visibility, notification));
		}
	}

	@Override
	public ImmutableList<CapturedNotification> getNotifications() {
		// Hands out a snapshot, so reports that arrive later do not change a list a caller already
		// holds.
		return ImmutableList.copyOf(notifications);
	}

	@Override
	public boolean hasErrorsNotified() {
		// Scans every stored entry on each call, so the cost grows with the number of captured
		// notifications.
		return notifications.stream().anyMatch(n -> n.severity() == ENotificationSeverity.ERROR);
	}
}
