/*
 * Carries no data; accept dispatches the instance to the visitor's reportEmptyPreCommitMessage.
 */
package com.melnevo.ide.commons.notification.impl.legacy;

import com.melnevo.commons.lang.ToStringHelpers;
import com.melnevo.ide.commons.notification.INotification;
import com.melnevo.ide.commons.notification.impl.INotificationVisitor;

/** Legacy notification. */
@Deprecated
public final class EmptyPreCommitMessageNotification implements INotification<EmptyPreCommitMessageNotification> {

	/**
	 * Returns false for every argument, so no instance counts as subsumed, not even another
	 * empty-message instance or itself.
	 */
	@Override
	public boolean isSubsumedBy(EmptyPreCommitMessageNotification that) {
		return false;
	}

	@Override
	public void accept(INotificationVisitor visitor) {
		visitor.reportEmptyPreCommitMessage(this);
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
