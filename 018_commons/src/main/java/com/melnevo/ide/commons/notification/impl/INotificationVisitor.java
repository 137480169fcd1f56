/*
 * Declares one callback per notification kind, so that a handler can react to each kind without
 * type checks or casts. A notification's accept method calls the matching report method on the
 * visitor it is given and passes itself along. For example, ServerUrlNotFoundNotification forwards
 * to reportServerUrlNotFound. Adding a notification kind means adding a method here, which every
 * implementing class must then provide.
 */
package com.melnevo.ide.commons.notification.impl;

import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.services.ENotificationVisibility;

/** Visitor interface for a {@link com.melnevo.ide.commons.notification.INotification}. */
public interface INotificationVisitor {

	/**
	 * Each method's third parameter is typed to its specific notification class, so an
	 * implementation can read that notification's own details directly.
	 */
	void reportNoMelnevoServerConfigured(ENotificationVisibility visibility, ENotificationSeverity severity,
										   NoMelnevoServerConfiguredNotification notification);

	void reportNoMelnevoProjectConfigured(ENotificationVisibility visibility, ENotificationSeverity severity,
											NoMelnevoProjectConfiguredNotification notification);

	void reportPreCommitProblem(ENotificationVisibility visibility, ENotificationSeverity severity,
								PreCommitProblemNotification notification);

	/**
	 * ServerUrlNotFoundNotification.accept receives severity before visibility but passes
	 * visibility first here, so the two enum arguments are swapped at the call. The notification
	 * carries the missing URL and an optional alternative URL with known credentials, which an
	 * implementation can use to hint at a configuration mismatch.
	 */
	void reportServerUrlNotFound(ENotificationVisibility visibility, ENotificationSeverity severity,
								 ServerUrlNotFoundNotification notification);

	void reportConnectionFailure(ENotificationVisibility visibility, ENotificationSeverity severity,
								 ConnectionFailureNotification notification);

	void reportRationaleRequired(ENotificationVisibility visibility, ENotificationSeverity severity,
								 RationaleRequiredNotification notification);

	void reportApiNotSupported(ENotificationVisibility visibility, ENotificationSeverity severity,
							   ApiNotSupportedNotification notification);

	void reportHigherServerVersion(ENotificationVisibility visibility, ENotificationSeverity severity,
								HigherServerVersionNotification notification);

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

	void reportFailedOpenUris(ENotificationVisibility visibility, ENotificationSeverity severity,
			FailedOpenUrisNotification notification);

	void reportCheckDescriptionNotFound(ENotificationVisibility visibility, ENotificationSeverity severity,
										CheckDescriptionNotFoundNotification notification);

	void reportSapMelnevoSyncTimeout(ENotificationVisibility visibility, ENotificationSeverity severity,
									   SapMelnevoSyncTimeoutNotification notification);

	void reportSslCertificateProblem(ENotificationVisibility visibility, ENotificationSeverity severity,
									 SslCertificateProblemNotification notification);

	void reportResourceNotUnderVersionControl(ENotificationVisibility visibility, ENotificationSeverity severity,
											  ResourceNotUnderVersionControlNotification notification);

	void reportResourceHasUnsupportedType(ENotificationVisibility visibility, ENotificationSeverity severity,
										  UnsupportedTypeNotification notification);

	void reportServerDisabled(ENotificationVisibility visibility, ENotificationSeverity severity,
							  ServerDisabledNotification notification);

	void reportProxyConnectionFailure(ENotificationVisibility visibility, ENotificationSeverity severity,
											ProxyConnectionFailureNotification notification);

	/**
	 * Like every method above, this one takes visibility first and severity second. A new method
	 * should keep that order so the argument swap in accept stays the same for all kinds.
	 */
	void reportUnexpectedResourceType(ENotificationVisibility visibility, ENotificationSeverity severity,
									  UnexpectedResourceTypeNotification notification);

}
