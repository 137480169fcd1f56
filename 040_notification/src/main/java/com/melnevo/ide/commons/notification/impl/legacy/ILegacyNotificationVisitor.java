package com.melnevo.ide.commons.notification.impl.legacy;

/**
 * Visitor for legacy notifications.
 *
 */
@Deprecated
public interface ILegacyNotificationVisitor {

	/** @obsoleted visitor method for superceded feature. */
	@Deprecated
	void reportNoServerConfigured(NoServersConfiguredNotification notification);

	/** @obsoleted visitor method for superceded feature. */
	@Deprecated
	void reportMappingRootNotConfigured(MappingRootNotConfiguredNotification notification);

	/** Reports an issue with a {@link MelnevoServer} configuration, see {@link #reportMelnevoProjectUnknown}. */
	@Deprecated
	void reportNoMelnevoServer(NoMelnevoServerNotification notification);

	/** Reports an issue with a {@link MelnevoServer} configuration, see {@link #reportMelnevoProjectUnknown}. */
	@Deprecated
	void reportNoMelnevoProject(NoMelnevoProjectNotification notification);

	/**
	 * Reports an issue with a {@link MelnevoServer} configuration, see {@link #reportMelnevoProjectUnknown}.
	 */
	@Deprecated
	void reportMelnevoProjectUnknown(MelnevoProjectUnknownNotification notification);

	/** Reports problems with uncommitted files. */
	@Deprecated
	void reportEmptyPreCommitMessage(EmptyPreCommitMessageNotification notification);

	/**
	 * Reports if pre-commit results are available.
	 */
	@Deprecated
	void reportPreCommitResultsAvailable(PreCommitResultsAvailableNotification notification);

	/** Reports errors with pre-commit checkout. */
	@Deprecated
	void reportCheckoutError(CheckoutErrorNotification checkoutErrorNotification);

}
