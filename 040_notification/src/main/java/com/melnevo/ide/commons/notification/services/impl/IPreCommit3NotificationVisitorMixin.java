/*
 * Gives default bodies to six of the eight legacy visitor methods, and each one throws
 * IllegalStateException, so an implementor writes only the methods it still handles. The other
 * two, reportNoServerConfigured and reportMappingRootNotConfigured, are left to
 * ITomlNotificationVisitorMixin. A visitor that implements both mixins has a body for every legacy
 * method, and it fails at runtime rather than at compile time when a legacy notification reaches
 * it.
 */
package com.melnevo.ide.commons.notification.services.impl;

import com.melnevo.ide.commons.notification.impl.legacy.CheckoutErrorNotification;
import com.melnevo.ide.commons.notification.impl.legacy.EmptyPreCommitMessageNotification;
import com.melnevo.ide.commons.notification.impl.legacy.ILegacyNotificationVisitor;
import com.melnevo.ide.commons.notification.impl.legacy.NoMelnevoProjectNotification;
import com.melnevo.ide.commons.notification.impl.legacy.NoMelnevoServerNotification;
import com.melnevo.ide.commons.notification.impl.legacy.PreCommitResultsAvailableNotification;
import com.melnevo.ide.commons.notification.impl.legacy.MelnevoProjectUnknownNotification;

/** Obsoleted by pre-commit 3.0 support. */
public interface IPreCommit3NotificationVisitorMixin extends ILegacyNotificationVisitor {

	/**
	 * Each default throws instead of doing nothing, so a legacy notification that still arrives
	 * shows up as an error and is not silently dropped; overriding the method restores handling.
	 */
	@Override
	default void reportNoMelnevoServer(NoMelnevoServerNotification notification) {
		throw new IllegalStateException("Obsoleted by pre-commit 3.0 support");
	}

	@Override
	default void reportNoMelnevoProject(NoMelnevoProjectNotification notification) {
		throw new IllegalStateException("Obsoleted by pre-commit 3.0 support");
	}

	@Override
	default void reportMelnevoProjectUnknown(MelnevoProjectUnknownNotification notification) {
		throw new IllegalStateException("Obsoleted by pre-commit 3.0 support");
	}

	@Override
	default void reportEmptyPreCommitMessage(EmptyPreCommitMessageNotification notification) {
		throw new IllegalStateException("Obsoleted by pre-commit 3.0 support");
	}

	@Override
	default void reportPreCommitResultsAvailable(PreCommitResultsAvailableNotification notification) {
		throw new IllegalStateException("Obsoleted by pre-commit 3.0 support");
	}

	@Override
	default void reportCheckoutError(CheckoutErrorNotification notification) {
		throw new IllegalStateException("Obsoleted by pre-commit 3.0 support");
	}

}
