/*
 * Declares one callback per concrete notification type, forming the visitor half of a double
 * dispatch. A notification's accept method receives the visitor together with severity and
 * visibility, then calls the method matching its own type. An implementation therefore handles
 * each case with the concrete notification in hand, with no casts or instanceof chains.
 * NotificationServiceBase implements this interface, so its concrete subclasses must supply every
 * method. Adding a notification type means adding a method here and in each implementation.
 */
package com.melnevo.ide.commons.notification.impl;

import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.INotification;
import com.melnevo.ide.commons.notification.services.ENotificationVisibility;

/**
 * Visitor.
 *
 * @see INotification#accept(INotificationVisitor, ENotificationSeverity, ENotificationVisibility)
 */
public interface INotificationVisitor {

	/**
	 * Every callback takes visibility before severity, which is the reverse of the order accept
	 * receives them in. The two must not be swapped when an accept implementation forwards them.
	 */
	void reportNoMelnevoServerConfigured(ENotificationVisibility visibility, ENotificationSeverity severity,
			NoMelnevoServerConfiguredNotification notification);

	/**
	 * When dispatch starts from NotificationServiceBase.reportNotification, accept is only invoked
	 * after the oracle has ruled out INVISIBLE, so the visibility passed on comes from a
	 * notification that is meant to be shown.
	 */
	void reportNoMelnevoProjectConfigured(ENotificationVisibility visibility, ENotificationSeverity severity,
			NoMelnevoProjectConfiguredNotification notification);

	void reportPreCommitProblem(ENotificationVisibility visibility, ENotificationSeverity severity,
			PreCommitProblemNotification notification);

	void reportServerUrlNotFound(ENotificationVisibility visibility, ENotificationSeverity severity,
			ServerUrlNotFoundNotification notification);

	void reportConnectionFailure(ENotificationVisibility visibility, ENotificationSeverity severity,
			ConnectionFailureNotification notification);

	void reportHttpDowngrade(ENotificationVisibility visibility, ENotificationSeverity severity,
			HttpDowngradeNotification notification);

	/** Reports that the credential helper of a Melnevo server failed to provide credentials. */
	void reportCredentialHelperFailure(ENotificationVisibility visibility, ENotificationSeverity severity,
			CredentialHelperFailureNotification notification);

	void reportRationaleRequired(ENotificationVisibility visibility, ENotificationSeverity severity,
			RationaleRequiredNotification notification);

	void reportFindingFlaggingFailed(ENotificationVisibility visibility, ENotificationSeverity severity,
			FindingFlaggingFailedNotification notification);

	void reportApiNotSupported(ENotificationVisibility visibility, ENotificationSeverity severity,
			ApiNotSupportedNotification notification);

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

	void reportFailedOpenUris(ENotificationVisibility visibility, ENotificationSeverity severity, FailedOpenUrisNotification notification);

	void reportCheckDescriptionNotFound(ENotificationVisibility visibility, ENotificationSeverity severity, CheckDescriptionNotFoundNotification notification);

	void reportSapMelnevoSyncTimeout(ENotificationVisibility visibility, ENotificationSeverity severity, SapMelnevoSyncTimeoutNotification notification);

	void reportSslCertificateProblem(ENotificationVisibility visibility, ENotificationSeverity severity,
			SslCertificateProblemNotification notification);

	void reportResourceNotUnderVersionControl(ENotificationVisibility visibility, ENotificationSeverity severity,
			ResourceNotUnderVersionControlNotification notification);

	/**
	 * The method name and its parameter type differ here: the notification type is
	 * UnsupportedTypeNotification, so searching by the type's name will not lead to this method's
	 * name.
	 */
	void reportResourceHasUnsupportedType(ENotificationVisibility visibility, ENotificationSeverity severity,
			UnsupportedTypeNotification notification);

	void reportServerDisabled(ENotificationVisibility visibility, ENotificationSeverity severity,
			ServerDisabledNotification notification);

	void reportProxyConnectionFailure(ENotificationVisibility visibility, ENotificationSeverity severity,
			ProxyConnectionFailureNotification notification);

	/**
	 * Takes its own notification type, distinct from the UnsupportedTypeNotification taken by
	 * reportResourceHasUnsupportedType. Handling written for one of these cases does not apply to
	 * the other unless an implementation routes it there.
	 */
	void reportUnexpectedResourceType(ENotificationVisibility visibility, ENotificationSeverity severity,
			UnexpectedResourceTypeNotification notification);
}
