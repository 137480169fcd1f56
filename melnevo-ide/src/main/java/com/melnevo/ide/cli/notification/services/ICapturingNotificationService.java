package com.melnevo.ide.cli.notification.services;

import com.google.common.collect.ImmutableList;
import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.INotification;
import com.melnevo.ide.commons.notification.services.ENotificationVisibility;

/**
 * Notification service that captures occurring notifications instead of reporting them.
 */
public interface ICapturingNotificationService extends IStatefulNotificationService {

	/**
	 * A single captured notification along with various metadata we need for later processing.
	 */
	record CapturedNotification(ENotificationSeverity severity, ENotificationVisibility visibility,
								INotification<?> notification) {
	}

	/**
	 * The notifications captured so far; notifications filtered out before capture are not
	 * included.
	 */
	ImmutableList<CapturedNotification> getNotifications();

	@Override
	default boolean hasErrorsNotified() {
		// Only captured notifications count, so an error filtered out before capture does not make
		// this true.
		return getNotifications().stream().anyMatch(n -> n.severity() == ENotificationSeverity.ERROR);
	}
}
