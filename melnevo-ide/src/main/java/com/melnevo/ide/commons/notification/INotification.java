package com.melnevo.ide.commons.notification;

import com.melnevo.ide.commons.notification.impl.INotificationVisitor;
import com.melnevo.ide.commons.notification.services.ENotificationVisibility;

/** Base interface for all kinds of notifications that we need to show to the IDE user. */
public interface INotification<N extends INotification<N>> {

	/**
	 * Returns whether this notification implies {@code that} notification. By default, a notification only implies an
	 * equal one.
	 */
	default boolean implies(N that) {
		// Without an override, implication is plain equality. Subclasses override this to treat a
		// wider set of notifications as covered by this one.
		return this.equals(that);
	}

	/** Calls the appropriate {@code report} method in {@link INotificationVisitor} for this notification type. */
	void accept(INotificationVisitor visitor, ENotificationSeverity severity, ENotificationVisibility visibility);
}
