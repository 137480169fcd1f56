package com.melnevo.ide.commons.notification.impl;

import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.INotification;

import java.util.Objects;

/**
 * A base class for notifications that provides an implementation for the {@link #severity} and {@link #isSubsumedBy(INotification)} method. See
 * {@link #isDetailsSubsumedBy(INotification)} for details on when a notification is subsumed by another.
 */
public abstract class NotificationBase<N extends INotification<N>> implements INotification<N> {

	private final ENotificationSeverity severity;

	protected NotificationBase(ENotificationSeverity severity) {
		// Rejecting null here means getSeverity never returns null, so isSubsumedBy can compare
		// severities without a null check.
		this.severity = Objects.requireNonNull(severity);
	}

	@Override
	public ENotificationSeverity getSeverity() {
		return severity;
	}

	@Override
	public final boolean isSubsumedBy(N that) {
		// Enum compareTo follows declaration order, so this notification can be subsumed only if
		// its severity is declared no later than the other's. The details check runs only when the
		// severity check passes.
		return severity.compareTo(that.getSeverity()) <= 0 && isDetailsSubsumedBy(that);
	}

	/**
	 * Tests whether, in terms of the more detailed properties, this notification is subsumed by the given other one.
	 *
	 * <p>A notification is defined to be subsumed by another, if, from a user's perspective, there is no difference
	 * between showing the user only the second notification and showing the user both notifications. In other words, if
	 * this is dismissed, then the user has also "seen" the other one.
	 *
	 * <p>For example, with this method it should be possible to check whether some verbose information (e.g., verbose
	 * logs) are still contained within some other detailed information (e.g., a more detailed build entry in Melnevo
	 * or local agent log), such that this notification does not need to be shown instead.
	 *
	 * <p>
	 * <b>IMPORTANT:</b> It is safe to assume <code>that.getClass().equals(this.getClass())</code>.
	 * </p>
	 */
	protected abstract boolean isDetailsSubsumedBy(N that);

}
