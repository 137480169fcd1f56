package com.melnevo.ide.commons.notification.services.impl;

import com.melnevo.ide.commons.notification.ENotificationCause;
import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.INotification;
import com.melnevo.ide.commons.notification.services.ENotificationVisibility;
import com.melnevo.ide.commons.notification.services.INotificationMemory;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

/**
 * Decides centrally how visibly a notification is shown, based on its cause and severity and on the notifications
 * the user has already seen. Each notification class gets its own {@link INotificationMemory}, created by the given
 * supplier when the first notification of that class arrives.
 */
public class NotificationVisibilityOracle {

	private final Supplier<INotificationMemory> memorySupplier;

	private final Map<Class<?>, INotificationMemory> memoriesByNotificationClass = new HashMap<>();

	/**
	 * Creates the oracle.
	 *
	 * @param memorySupplier creates a new, empty memory for each notification class.
	 */
	public NotificationVisibilityOracle(Supplier<INotificationMemory> memorySupplier) {
		this.memorySupplier = Objects.requireNonNull(memorySupplier);
	}

	/**
	 * Decides the visibility of the given notification and remembers it as shown unless it is
	 * {@link ENotificationVisibility#INVISIBLE}.
	 * <p>
	 * A notification with an {@link ENotificationCause#INDIRECT indirect} cause that is implied by a notification the
	 * user has already seen is invisible. Otherwise, errors are one level more visible than warnings, and notifications
	 * caused directly by the user are one level more visible than indirect ones.
	 */
	public synchronized ENotificationVisibility decideVisibility(ENotificationCause cause,
			ENotificationSeverity severity, INotification<?> notification) {
		Objects.requireNonNull(cause);
		Objects.requireNonNull(severity);
		INotificationMemory memory = memoriesByNotificationClass.computeIfAbsent(notification.getClass(),
				notificationClass -> memorySupplier.get());

		if (cause == ENotificationCause.INDIRECT && memory.isImplied(notification)) {
			return ENotificationVisibility.INVISIBLE;
		}
		memory.remember(notification);
		return determineVisibility(cause, severity);
	}

	private static ENotificationVisibility determineVisibility(ENotificationCause cause,
			ENotificationSeverity severity) {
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
