package com.melnevo.ide.commons.notification.impl;

import com.melnevo.ide.commons.notification.impl.legacy.ILegacyNotificationVisitor;

/**
 * A visitor for all error notifications. You can use this visitor to print different messages for each type of
 * notification or display notifications differently.
 */
public interface INotificationVisitor extends ILegacyNotificationVisitor {

	/** Visits a {@link PreCommitErrorNotification}. */
	void reportPreCommitError(PreCommitErrorNotification notification);

	/** Visits a {@link ServerUrlNotFoundNotification}. */
	void reportServerUrlNotFound(ServerUrlNotFoundNotification notification);

	/**  Visits a {@link ConnectionErrorNotification}. */
	void reportConnectionError(ConnectionErrorNotification notification);

	/**  Visits a {@link ApiNotSupportedNotification}. */
	void reportApiNotSupported(ApiNotSupportedNotification notification);

	/**  Visits a {@link ProjectNotFoundNotification}. */
	void reportProjectNotFound(ProjectNotFoundNotification notification);

	/** Visits a {@link MelnevoBranchNotFoundNotification}. */
	void reportMelnevoBranchNotFound(MelnevoBranchNotFoundNotification notification);

	/**  Visits a {@link ResourceOutsideMappingRootNotification}. */
	void reportResourceOutsideMappingRoot(ResourceOutsideMappingRootNotification notification);

	/**  Visits a {@link ServerUnknownNotification}. */
	void reportServerUnknown(ServerUnknownNotification notification);

	/**  Visits a {@link NoMappingFoundNotification}. */
	void reportNoMappingFound(NoMappingFoundNotification notification);

	/**  Visits a {@link TomlConfigInvalidNotification}. */
	void reportTomlConfigInvalid(TomlConfigInvalidNotification notification);

	/**  Visits a {@link FailedOpenUrisNotification}. */
	void reportFailedOpenUris(FailedOpenUrisNotification notification);

	/**  Visits a {@link CheckDescriptionNotFoundNotification}. */
	void reportCheckDescriptionNotFound(CheckDescriptionNotFoundNotification notification);

}
