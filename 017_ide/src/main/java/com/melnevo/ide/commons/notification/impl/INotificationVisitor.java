/*
 * Double-dispatch target for notifications: a notification's accept passes itself to the report
 * method typed for its class, so an implementation can handle every kind without instanceof
 * checks. Every report method takes visibility first and severity second, the reverse of the order
 * accept receives them in, so implementations must not swap the two enums. Adding a notification
 * kind means adding a method here, which every implementing visitor then has to provide.
 */
package com.melnevo.ide.commons.notification.impl;

import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.services.ENotificationVisibility;

/** "Interface" for the "Visitor Pattern" to operate on notifications. */
public interface INotificationVisitor {

	void reportNoMelnevoServer(ENotificationVisibility visibility, ENotificationSeverity severity,
			NoMelnevoServerNotification notification);

	void reportNoMelnevoProject(ENotificationVisibility visibility, ENotificationSeverity severity,
			NoMelnevoProjectNotification notification);

	/**
	 * Called from PreCommitProblemNotification.accept; the notification's type string tells the
	 * kinds of problem apart, and its message is never null.
	 */
	void reportPreCommitProblem(ENotificationVisibility visibility, ENotificationSeverity severity,
			PreCommitProblemNotification notification);

	void reportServerUrlNotFound(ENotificationVisibility visibility, ENotificationSeverity severity,
			ServerUrlNotFoundNotification notification);

	/**
	 * The notification supplies ready-made text through getMessage, which combines the server URL
	 * and the state description.
	 */
	void reportConnectionFailure(ENotificationVisibility visibility, ENotificationSeverity severity,
			ConnectionFailureNotification notification);

	void reportApiNotSupported(ENotificationVisibility visibility, ENotificationSeverity severity,
			ApiNotSupportedNotification notification);

	/**
	 * Receives the server URL plus the server and plugin versions through the notification's
	 * getters.
	 */
	void reportHigherServerVersion(ENotificationVisibility visibility, ENotificationSeverity severity,
			HigherServerVersionNotification notification);

	/**
	 * The notification carries the server URL and the project id that was looked up.
	 */
	void reportProjectNotFound(ENotificationVisibility visibility, ENotificationSeverity severity,
			ProjectNotFoundNotification notification);

	void reportMelnevoBranchNotFound(ENotificationVisibility visibility, ENotificationSeverity severity,
			MelnevoBranchNotFoundNotification notification);

	void reportResourceNotMelnevoEnabled(ENotificationVisibility visibility, ENotificationSeverity severity,
			ResourceNotMelnevoEnabledNotification notification);

	void reportNoMappingFound(ENotificationVisibility visibility, ENotificationSeverity severity,
			NoMappingFoundNotification notification);

	void reportTomlConfigInvalid(ENotificationVisibility visibility, ENotificationSeverity severity,
			TomlConfigInvalidNotification notification);

	/**
	 * getFailedUrisFormatted on the notification gives the angle-bracketed, comma-separated list
	 * of URIs ready for display.
	 */
	void reportFailedOpenUris(ENotificationVisibility visibility, ENotificationSeverity severity,
			FailedOpenUrisNotification notification);

	void reportCheckDescriptionNotFound(ENotificationVisibility visibility, ENotificationSeverity severity,
			CheckDescriptionNotFoundNotification notification);

	void reportSapMelnevoSyncTimeout(ENotificationVisibility visibility, ENotificationSeverity severity,
			SapMelnevoSyncTimeoutNotification notification);

	void reportSslCertificateProblem(ENotificationVisibility visibility, ENotificationSeverity severity,
			SslCertificateProblemNotification notification);

	void reportResourceNotUnderVersionControl(ENotificationVisibility visibility,
			ENotificationSeverity severity, ResourceNotUnderVersionControlNotification notification);

	void reportResourceHasUnsupportedType(ENotificationVisibility visibility, ENotificationSeverity severity,
			UnsupportedTypeNotification notification);

	void reportServerDisabled(ENotificationVisibility visibility, ENotificationSeverity severity,
			ServerDisabledNotification notification);

	void reportProxyConnectionFailure(ENotificationVisibility visibility, ENotificationSeverity severity,
			ProxyConnectionFailureNotification notification);
}
