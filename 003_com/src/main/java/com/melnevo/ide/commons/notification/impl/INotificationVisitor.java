package com.melnevo.ide.commons.notification.impl;

import com.melnevo.ide.commons.notification.impl.legacy.ILegacyNotificationVisitor;

/**
 * Visitor for notifications so consumers can easily get the
 * actual instance of a notification.
 */
public interface INotificationVisitor extends ILegacyNotificationVisitor {

	/** Visits the pre commit error notification. */
	void reportPreCommitError(PreCommitErrorNotification notification);

	/** Visits the server url not found notification. */
	void reportServerUrlNotFound(ServerUrlNotFoundNotification notification);

	/** Visits the connection error notification. */
	void reportConnectionError(ConnectionErrorNotification notification);

	/** Visits the api not supported notification. */
	void reportApiNotSupported(ApiNotSupportedNotification notification);

	/** Visits the project not found notification. */
	void reportProjectNotFound(ProjectNotFoundNotification notification);

	/** Visits the melnevo branch not found notification. */
	void reportMelnevoBranchNotFound(MelnevoBranchNotFoundNotification notification);

	/** Visits the resource outside mapping root notification. */
	void reportResourceOutsideMappingRoot(ResourceOutsideMappingRootNotification notification);

	/** Visits the server unknown notification. */
	void reportServerUnknown(ServerUnknownNotification notification);

	/** Visits the no mapping found notification. */
	void reportNoMappingFound(NoMappingFoundNotification notification);

	/** Visits the toml config invalid notification. */
	void reportTomlConfigInvalid(TomlConfigInvalidNotification notification);

	/** Visits the failed open uris notification. */
	void reportFailedOpenUris(FailedOpenUrisNotification notification);

	/** Visits the check description not found notification. */
	void reportCheckDescriptionNotFound(CheckDescriptionNotFoundNotification notification);

	/** Visits the sap melnevo sync timeout notification. */
	void reportSapMelnevoSyncTimeout(SapMelnevoSyncTimeoutNotification notification);

}
