/*
 * Carries a checkout error message and hands it to the visitor's reportCheckoutError handler. The
 * message must be non-null.
 */
package com.melnevo.ide.commons.notification.impl.legacy;

import com.melnevo.ide.commons.lang.ToStringHelpers;
import com.melnevo.ide.commons.notification.INotification;
import com.melnevo.ide.commons.notification.impl.INotificationVisitor;

import java.util.Objects;

/**
 * Reports an error that occurred during a checkout.
 */
@Deprecated
public final class CheckoutErrorNotification implements INotification<CheckoutErrorNotification> {

	private final String message;

	public CheckoutErrorNotification(String message) {
		this.message = Objects.requireNonNull(message);
	}

	@Override
	public boolean isSubsumedBy(CheckoutErrorNotification that) {
		// Plain string equality, so repeats of identical text collapse while any difference in
		// wording, even whitespace, keeps the notifications apart.
		return Objects.equals(message, that.getMessage());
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
