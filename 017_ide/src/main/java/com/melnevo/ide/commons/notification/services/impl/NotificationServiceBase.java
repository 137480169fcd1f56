package com.melnevo.ide.commons.notification.services.impl;

import com.google.common.annotations.VisibleForTesting;
import com.melnevo.ide.commons.notification.ENotificationCause;
import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.INotification;
import com.melnevo.ide.commons.notification.impl.INotificationVisitor;
import com.melnevo.ide.commons.notification.services.ENotificationVisibility;
import com.melnevo.ide.commons.notification.services.INotificationMemory;
import com.melnevo.ide.commons.notification.services.INotificationService;

/**
 * This class offers the core notification behavior, i.e. deciding whether and
 * how visibly a notification is shown, and lets the notification visit this
 * service. Subclasses implement the visitor methods to display the
 * notification in the intended way.
 */
public abstract class NotificationServiceBase implements INotificationVisitor, INotificationService {

	private final INotificationMemory notificationMemory;

	protected NotificationServiceBase(INotificationMemory notificationMemory) {
		this.notificationMemory = notificationMemory;
	}

	@Override
	public void reportNotification(ENotificationCause cause, INotification<?> notification) {
		// check with the notification memory whether the notification should be shown.
		if (!notificationMemory.shouldShow(cause, notification)) {
			// The memory is consulted first, so a suppressed notification is neither classified
			// nor passed to any visitor method.
			return;
		}

		ENotificationVisibility visibility = determineNotificationVisibility(cause, notification.getSeverity());
		// Double dispatch: the notification calls the visitor method for its own type on this
		// service, handing on the visibility.
		notification.accept(this, visibility);
	}

	/**
	 * Determines the visibility for a notification with given cause and severity.
	 */
	@VisibleForTesting
	static ENotificationVisibility determineNotificationVisibility(ENotificationCause cause, ENotificationSeverity severity) {
		// Errors rank one level above other severities of the same cause. Any cause other than
		// DIRECT, including null, uses the lower pair.
		if (cause == ENotificationCause.DIRECT) {
			if (severity == ENotificationSeverity.ERROR) {
				return ENotificationVisibility.OBTRUSIVE;
			}
			return ENotificationVisibility.UNOBTRUSIVE;
		}
		if (severity == ENotificationSeverity.ERROR) {
			return ENotificationVisibility.UNOBTRUSIVE;
		}
		return ENotificationVisibility.SUBTLE;
	}
}
