package com.melnevo.ide.commons.notification.impl;

import com.melnevo.ide.commons.notification.impl.legacy.ILegacyNotificationVisitor;

/**
 * Visitor for notifications, allowing dynamic dispatch for behavior based on specific
 * {@link com.melnevo.ide.commons.notification.INotification} implementations.
 * <p>
 * Notification kinds marked as <b>Legacy</b> should no longer be created but are kept here to be able to deserialize
 * user stored notifications from older versions.
 */
public interface INotificationVisitor extends ILegacyNotificationVisitor {

	/** Reported when Melnevo returns a pre-commit error or warning. */
	void reportPreCommitError(PreCommitErrorNotification descriptiveNotification);

	/**
	 * Reported when the server URL was detected automatically, but Melnevo cannot be reached under the
	 * given URL.
	 */
	void reportServerUrlNotFound(ServerUrlNotFoundNotification interactiveConnectionNotFoundNotification);

	/** Reported when an error occurs while talking to Melnevo. */
	void reportConnectionError(ConnectionErrorNotification connectionErrorNotification);

	/**
	 * Reported when the Melnevo version is too old and doesn't support the Java API required by the
	 * plugin.
	 */
	void reportApiNotSupported(ApiNotSupportedNotification apiNotSupportedNotification);

	/** Reported when the Melnevo version is newer than the plugin's internal version. */
	void reportHigherServerVersionWarning(HigherServerVersionWarningNotification higherServerVersionWarningNotification);

	/** Reported when the Melnevo project with that name cannot be found */
	void reportProjectNotFound(ProjectNotFoundNotification projectNotFoundNotification);

	/**
	 * Reported when a branch cannot be found in a project on Melnevo.
	 */
	void reportMelnevoBranchNotFound(MelnevoBranchNotFoundNotification melnevoBranchNotFoundNotification);

	/**
	 * Reported when a resource is outside the mapping root. See
	 * {@link ResourceOutsideMappingRootNotification}
	 * for further details.
	 */
	void reportResourceOutsideMappingRoot(ResourceOutsideMappingRootNotification resourceOutsideMappingRootNotification);

	/**
	 * Reported when an unknown server is used.
	 *
	 * @see com.melnevo.ide.commons.servers.DetailsAwareUri
	 * @see ServerUnknownNotification
	 */
	void reportServerUnknown(ServerUnknownNotification serverUnknownNotification);

	/**
	 * Reported when no mapping was found.
	 */
	void reportNoMappingFound(NoMappingFoundNotification noMappingFoundNotification);

	/**
	 * Reported when the tool-local configuration (not the mappings) are invalid
	 */
	void reportTomlConfigInvalid(TomlConfigInvalidNotification tomlConfigInvalidNotification);

	/** Reported when URIs could not be opened. */
	void reportFailedOpenUris(FailedOpenUrisNotification failedOpenUrisNotification);

	/** Reported when the check description for a finding could not be found. */
	void reportCheckDescriptionNotFound(CheckDescriptionNotFoundNotification checkDescriptionNotFound);

	/** Reported when the SAP synchronization to Melnevo timed out. */
	void reportSapMelnevoSyncTimeout(SapMelnevoSyncTimeoutNotification sapMelnevoSyncTimeout);
}
