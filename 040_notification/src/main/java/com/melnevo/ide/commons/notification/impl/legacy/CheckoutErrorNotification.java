/*
 * Wraps a non-null checkout error message as a notification. accept hands the instance to the
 * visitor's reportCheckoutError, and isSubsumedBy treats two instances as matching when their
 * messages are equal.
 */
package com.melnevo.ide.commons.notification.impl.legacy;

import com.melnevo.commons.lang.ToStringHelpers;
import com.melnevo.ide.commons.notification.INotification;
import com.melnevo.ide.commons.notification.impl.INotificationVisitor;

import java.util.Objects;

/** Legacy notification. */
@Deprecated
public final class CheckoutErrorNotification implements INotification<CheckoutErrorNotification> {

	private final String message;

	/** Constructor. */
	public CheckoutErrorNotification(String message) {
		this.message = Objects.requireNonNull(message);
	}

	/**
	 * True only when both messages are equal strings, e.g. "lock failed" against "lock failed";
	 * any other text returns false.
	 */
	@Override
	public boolean isSubsumedBy(CheckoutErrorNotification that) {
		return Objects.equals(this.message, that.getMessage());
	}

	@Override
	public void accept(INotificationVisitor visitor) {
		visitor.reportCheckoutError(this);
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
