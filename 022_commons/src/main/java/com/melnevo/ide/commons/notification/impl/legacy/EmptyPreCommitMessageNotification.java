package com.melnevo.ide.commons.notification.impl.legacy;

import com.melnevo.ide.commons.lang.ToStringHelpers;
import com.melnevo.ide.commons.notification.INotification;
import com.melnevo.ide.commons.notification.impl.INotificationVisitor;

/**
 * Can be reported by the onEvent handlers to indicate a commit, pre-commit push without a message.
 */
@Deprecated
public final class EmptyPreCommitMessageNotification implements INotification<EmptyPreCommitMessageNotification> {
	/**
	 * This is never subsumed, so each report stands on its own, even next to an equal one.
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
