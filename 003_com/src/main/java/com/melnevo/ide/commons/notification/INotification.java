package com.melnevo.ide.commons.notification;

import com.melnevo.ide.commons.notification.impl.INotificationVisitor;

/**
 * A notification that can be presented to the user.
 */
public interface INotification<N extends INotification<N>> {

	/**
	 * Checks if {@code that} extends the amount of information implied by {@code this}. If this is the
	 * case, it only makes sense to display a notification based on {@code that} single notification.
	 */
	boolean isSubsumedBy(N that);

	/** Accepts the given visitor for this notification. */
	void accept(INotificationVisitor visitor);

}
