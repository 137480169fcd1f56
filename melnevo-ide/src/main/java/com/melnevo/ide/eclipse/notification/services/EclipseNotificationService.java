/*
 * Turns each kind of notification raised through the shared notification base into Eclipse
 * feedback: a modal dialog, a non-modal popup, or an entry in the platform log. Every report
 * method builds a title and a MessageFormat message from the notification's getters and picks a
 * preference key for the dialog's toggle. Some kinds also get a link text and a SelectionHandlers
 * action; the method then calls one of the two notify overloads. notify dispatches on visibility:
 * OBTRUSIVE goes to showDialog, UNOBTRUSIVE to showPopup and SUBTLE to showLogMessage. The only
 * instance state is the preference store, which showDialog reads to see whether a dialog was
 * turned off and hands to the toggle dialogs. Severity is mapped separately for dialogs, popup
 * icons and log statuses, and each mapping accepts only WARNING and ERROR.
 */
package com.melnevo.ide.eclipse.notification.services;

import com.google.common.annotations.VisibleForTesting;
import com.melnevo.ide.MelnevoIDEActivator;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.impl.ApiNotSupportedNotification;
import com.melnevo.ide.commons.notification.impl.CheckDescriptionNotFoundNotification;
import com.melnevo.ide.commons.notification.impl.ConnectionFailureNotification;
import com.melnevo.ide.commons.notification.impl.CredentialHelperFailureNotification;
import com.melnevo.ide.commons.notification.impl.ECredentialHelperFailure;
import com.melnevo.ide.commons.notification.services.ENotificationVisibility;
import com.melnevo.ide.commons.notification.impl.FailedOpenUrisNotification;
import com.melnevo.ide.commons.notification.impl.FindingFlaggingFailedNotification;
import com.melnevo.ide.commons.notification.impl.HttpDowngradeNotification;
import com.melnevo.ide.commons.notification.impl.NoMappingFoundNotification;
import com.melnevo.ide.commons.notification.impl.NoMelnevoProjectConfiguredNotification;
import com.melnevo.ide.commons.notification.impl.NoMelnevoServerConfiguredNotification;
import com.melnevo.ide.commons.notification.impl.PreCommitProblemNotification;
import com.melnevo.ide.commons.notification.impl.ProjectNotFoundNotification;
import com.melnevo.ide.commons.notification.impl.ProxyConnectionFailureNotification;
import com.melnevo.ide.commons.notification.impl.RationaleRequiredNotification;
import com.melnevo.ide.commons.notification.impl.ResourceNotMelnevoEnabledNotification;
import com.melnevo.ide.commons.notification.impl.ResourceNotUnderVersionControlNotification;
import com.melnevo.ide.commons.notification.impl.SapMelnevoSyncTimeoutNotification;
import com.melnevo.ide.commons.notification.impl.ServerDisabledNotification;
import com.melnevo.ide.commons.notification.impl.ServerUrlNotFoundNotification;
import com.melnevo.ide.commons.notification.impl.SslCertificateProblemNotification;
import com.melnevo.ide.commons.notification.impl.MelnevoBranchNotFoundNotification;
import com.melnevo.ide.commons.notification.impl.TomlConfigInvalidNotification;
import com.melnevo.ide.commons.notification.impl.UnexpectedResourceTypeNotification;
import com.melnevo.ide.commons.notification.impl.UnsupportedTypeNotification;
import com.melnevo.ide.commons.notification.services.impl.ImplyingNotificationMemory;
import com.melnevo.ide.commons.notification.services.impl.NotificationServiceBase;
import com.melnevo.ide.eclipse.Icons;
import com.melnevo.ide.eclipse.model.ResourceReferences;
import com.melnevo.ide.eclipse.util.dialogs.MessageDialogWithLinkAndToggle;
import com.melnevo.ide.eclipse.util.notifications.MessagePopup;
import com.melnevo.ide.eclipse.util.notifications.MessagePopupWithLink;
import com.melnevo.ide.eclipse.util.swt.DisplayUtils;

import java.net.URI;
import java.text.MessageFormat;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.ide.commons.ui.adt.AdtUtils;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.DecorationOverlayIcon;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/** Implementation of the notification service for the Eclipse IDE. */
public class EclipseNotificationService extends NotificationServiceBase {

	/**
	 * Label shown in dialogs encouraging the user to not open the same dialog
	 * again.
	 */
	private static final String DONT_SHOW_DIALOG_AGAIN_MESSAGE = "Don't show this dialog again";

	/** Preference store used to store notification preferences. */
	private final IPreferenceStore preferenceStore;

	/**
	 * Constructor.
	 */
	public EclipseNotificationService() {
		// The no-argument form takes the plugin's preference store from
		// MelnevoIDEActivator.getDefault(), so it relies on the activator already existing; tests
		// use the package-private constructor to inject their own store.
		this(MelnevoIDEActivator.getDefault().getPreferenceStore());
	}

	/**
	 * Constructor.
	 */
	@VisibleForTesting
	/* package */ EclipseNotificationService(IPreferenceStore preferenceStore) {
		// The base class receives a constructor reference rather than a ready instance, so the
		// base decides when an ImplyingNotificationMemory is created.
		super(ImplyingNotificationMemory::new);
		// A null store is rejected here at construction, instead of failing later when an
		// obtrusive notification first reads a toggle preference.
		this.preferenceStore = Objects.requireNonNull(preferenceStore);
	}

	@Override
	public void reportNoMelnevoServerConfigured(ENotificationVisibility visibility,
													 ENotificationSeverity severity, NoMelnevoServerConfiguredNotification notification) {
		// Each report method passes its own preference key, and showDialog checks only that key,
		// so ticking the toggle in one kind of dialog silences just that kind. Here the link opens
		// the resource mapping property page for the mapping root named in the message.
		notify(visibility, severity,
				"com.melnevo.ide.eclipse.preferences.dontShowDialogForNoMelnevoServerNotificationAgain",
				"No Melnevo Server", MessageFormat.format("No Melnevo server has been set for the project at {0}.",
						notification.getMappingRoot().toDisplayString()),
				"Configure your project on the <a>'Melnevo'</a> property page.",
				SelectionHandlers.openingProjectProperties(notification.getMappingRoot(),
						"com.melnevo.ide.properties.MelnevoResourceMappingPropertyPage"));
	}

	@Override
	public void reportNoMelnevoProjectConfigured(ENotificationVisibility visibility,
													  ENotificationSeverity severity, NoMelnevoProjectConfiguredNotification notification) {
		notify(visibility, severity,
				"com.melnevo.ide.eclipse.preferences.dontShowDialogForNoMelnevoProjectNotificationAgain",
				"No Melnevo Project", MessageFormat.format("No Melnevo project has been set for the project at {0}.",
						notification.getResource().toDisplayString()),
				"Configure your project on the <a>'Melnevo'</a> property page.",
				SelectionHandlers.openingProjectProperties(notification.getResource(),
						"com.melnevo.ide.properties.MelnevoResourceMappingPropertyPage"));
	}

	@Override
	public void reportPreCommitProblem(ENotificationVisibility visibility, ENotificationSeverity severity,
										  PreCommitProblemNotification notification) {
		// Kinds with no settings page to point at use the five-argument notify, which passes null
		// link text and handler so the dialog and popup fall back to their plain variants.
		notify(visibility, severity,
				"com.melnevo.ide.eclipse.preferences.dontShowDialogForPreCommitProblemNotificationAgain",
				"Problem During Pre-Commit Analysis", notification.getMessage());
	}

	@Override
	public void reportServerUrlNotFound(ENotificationVisibility visibility,
										   ENotificationSeverity severity, ServerUrlNotFoundNotification notification) {
		String message;
		Optional<URI> alternativeServerUrl = notification.getAlternativeServerUrl();
		// When the notification carries an alternative URL, it is appended in angle brackets as a
		// question; without one, only the configured URL is named.
		if (alternativeServerUrl.isPresent()) {
			message = MessageFormat.format("Melnevo server {0} has not been configured. Did you mean <{1}>?",
					notification.getServerUrl(), alternativeServerUrl.get());
		} else {
			message = MessageFormat.format("Melnevo server {0} has not been configured.",
					notification.getServerUrl());
		}

		// Both message forms share the same title and the same link to the server preference page.
		notify(visibility, severity,
				"com.melnevo.ide.eclipse.preferences.dontShowDialogForServerUrlNotFoundNotificationAgain",
				"Server Not Found", message, "Configure Melnevo servers on the <a>'Melnevo'</a> preference page.",
				SelectionHandlers.openingPreferences("com.melnevo.ide.IndexServerPreferencePage"));
	}

	@Override
	public void reportServerDisabled(ENotificationVisibility visibility, ENotificationSeverity severity,
										ServerDisabledNotification notification) {
		// Server-level problems (this one, server URL not found, connection failure and HTTP
		// downgrade) all link to the same preference page id rather than to a project property
		// page.
		notify(visibility, severity,
				"com.melnevo.ide.eclipse.preferences.dontShowDialogForServerDisabledNotificationAgain",
				"Server is Disabled", MessageFormat.format("Melnevo server {0} is disabled.", notification.getServer()),
				"Configure Melnevo servers on the <a>'Melnevo'</a> preference page.",
				SelectionHandlers.openingPreferences("com.melnevo.ide.IndexServerPreferencePage"));
	}

	@Override
	public void reportConnectionFailure(ENotificationVisibility visibility, ENotificationSeverity severity,
										   ConnectionFailureNotification notification) {
		notify(visibility, severity,
				"com.melnevo.ide.eclipse.preferences.dontShowDialogForConnectionFailureNotificationAgain",
				"Connection Error", notification.getMessage(),
				"Check Melnevo servers on the <a>'Melnevo'</a> preference page.",
				SelectionHandlers.openingPreferences("com.melnevo.ide.IndexServerPreferencePage"));
	}

	@Override
	public void reportHttpDowngrade(ENotificationVisibility visibility, ENotificationSeverity severity,
									   HttpDowngradeNotification notification) {
		// The secure URL fills {0} and the insecure redirect target fills {1}, so the argument
		// order decides which URL the user is told is unencrypted.
		notify(visibility, severity,
				"com.melnevo.ide.eclipse.preferences.dontShowDialogForHttpDowngradeNotificationAgain",
				"Connection Is Not Secure",
				MessageFormat.format(
						"Cannot connect to Melnevo server {0}, as a redirect to {1} would send credentials over an unencrypted connection.",
						notification.getSecureServerUrl(), notification.getInsecureServerUrl()),
				"Check Melnevo servers on the <a>'Melnevo'</a> preference page.",
				SelectionHandlers.openingPreferences("com.melnevo.ide.IndexServerPreferencePage"));
	}

	@Override
	public void reportCredentialHelperFailure(ENotificationVisibility visibility, ENotificationSeverity severity,
												 CredentialHelperFailureNotification notification) {
		// The message text depends on the failure kind and comes from
		// getCredentialHelperFailureMessage; the link opens the credential helper documentation
		// URL in a browser.
		notify(visibility, severity,
				"com.melnevo.ide.eclipse.preferences.dontShowDialogForCredentialHelperFailureNotificationAgain",
				"Credential Helper Failed", getCredentialHelperFailureMessage(notification),
				"More information can be found in the <a>credential helper documentation</a>.",
				SelectionHandlers.openingBrowser(CREDENTIAL_HELPER_DOCS_URL));
	}

	/**
	 * Picks one sentence per failure kind, each naming the server URL as {0} and the helper
	 * program as {1}; only COMMAND_FAILED also reports the exit code.
	 */
	private static String getCredentialHelperFailureMessage(CredentialHelperFailureNotification notification) {
		URI serverUrl = notification.getServerUrl();
		String program = notification.getProgram();
		ECredentialHelperFailure failure = notification.getFailure();
		// A null failure makes the switch throw NullPointerException before any case is tried.
		switch (failure) {
			case COMMAND_NOT_EXECUTED:
				return MessageFormat.format(
						"Cannot authenticate with Melnevo server {0}, as the credential helper {1} could not be found or executed.",
						serverUrl, program);
			case COMMAND_FAILED:
				// The {2,number,#} pattern prints the exit code as a plain integer without
				// grouping, so 1234 appears as 1234 rather than as a locale-grouped 1,234.
				return MessageFormat.format(
						"Cannot authenticate with Melnevo server {0}, as the credential helper {1} exited with code {2,number,#}.",
						serverUrl, program, notification.getExitCode());
			case COMMAND_TIMED_OUT:
				return MessageFormat.format(
						"Cannot authenticate with Melnevo server {0}, as the credential helper {1} did not finish in time.",
						serverUrl, program);
			case COMMAND_INTERRUPTED:
				return MessageFormat.format(
						"Cannot authenticate with Melnevo server {0}, as the credential helper {1} was aborted.",
						serverUrl, program);
			case OUTPUT_UNREADABLE:
				return MessageFormat.format(
						"Cannot authenticate with Melnevo server {0}, as the output of the credential helper {1} could not be read.",
						serverUrl, program);
			case OUTPUT_MALFORMED:
				return MessageFormat.format(
						"Cannot authenticate with Melnevo server {0}, as the credential helper {1} printed something other than a bearer token.",
						serverUrl, program);
		}
		// Reached only when the failure has a value that none of the cases above returns for, so
		// an unhandled constant becomes an error instead of a missing message.
		throw new IncompatibleClassChangeError();
	}

	@Override
	public void reportRationaleRequired(ENotificationVisibility visibility, ENotificationSeverity severity,
										   RationaleRequiredNotification notification) {
		notify(visibility, severity,
				"com.melnevo.ide.eclipse.preferences.dontShowDialogForRationaleRequiredNotificationAgain",
				"Rationale Required", MessageFormat.format(
						"Melnevo server {0} requires a rationale to flag findings. Please retry and provide a rationale.",
						notification.getServerUrl()),
				"More information can be found in the <a>server settings documentation</a>.",
				SelectionHandlers.openingBrowser(FINDING_EXCLUSION_DOCS_URL));
	}

	@Override
	public void reportFindingFlaggingFailed(ENotificationVisibility visibility, ENotificationSeverity severity,
											   FindingFlaggingFailedNotification notification) {
		// No link is offered here; the message asks the user to consult the service logs instead.
		notify(visibility, severity,
				"com.melnevo.ide.eclipse.preferences.dontShowDialogForFindingFlaggingFailedNotificationAgain",
				"Flagging the Finding Failed",
				MessageFormat.format("Melnevo server {0} could not flag finding {1}. Check Melnevo service logs.",
						notification.getServerUrl(), notification.getFindingId()));
	}

	@Override
	public void reportApiNotSupported(ENotificationVisibility visibility, ENotificationSeverity severity,
										 ApiNotSupportedNotification notification) {
		// Unlike the other kinds, the required minimum server version goes into the title, and the
		// notification's own message is the body.
		notify(visibility, severity,
				"com.melnevo.ide.eclipse.preferences.dontShowDialogForApiNotSupportedNotificationAgain",
				MessageFormat.format("Service call requires Melnevo server version {0} or higher",
						notification.getLowestSupportedServerVersion()),
				notification.getMessage());
	}

	@Override
	public void reportProjectNotFound(ENotificationVisibility visibility, ENotificationSeverity severity,
										 ProjectNotFoundNotification notification) {
		notify(visibility, severity,
				"com.melnevo.ide.eclipse.preferences.dontShowDialogForProjectNotFoundNotificationAgain",
				"Unknown Melnevo Project",
				MessageFormat.format(
						"{0}: The project {1} is not known to the Melnevo server. Please specify an existing project.",
						notification.getServerUrl(), notification.getProjectId()));
	}

	@Override
	public void reportMelnevoBranchNotFound(ENotificationVisibility visibility, ENotificationSeverity severity,
												 MelnevoBranchNotFoundNotification notification) {
		// As in the project-not-found report, the server URL leads as {0}; here the branch fills
		// {1} and the project id fills {2}.
		notify(visibility, severity,
				"com.melnevo.ide.eclipse.preferences.dontShowDialogForMelnevoBranchNotFoundNotificationAgain",
				"Unknown Melnevo Branch", MessageFormat.format(
						"{0}: The branch {1} of the project {2} is not known to the Melnevo server. Please publish your branch for Melnevo or check out a branch known to the Melnevo server.",
						notification.getServerUrl(), notification.getBranch(), notification.getProjectId()));
	}

	@Override
	public void reportResourceNotMelnevoEnabled(ENotificationVisibility visibility,
													 ENotificationSeverity severity, ResourceNotMelnevoEnabledNotification notification) {
		ResourceReference resource = notification.getResource();
		// ADT resources are enabled per project through the property page. All other resources are
		// configured by a .melnevo.toml in their path hierarchy. If toIResource yields nothing,
		// the resource counts as non-ADT and gets the .melnevo.toml message.
		boolean isAdtResource = ResourceReferences.toIResource(resource).filter(AdtUtils::isAdtResource).isPresent();

		// Both branches use the same preference key, so turning off the dialog for one of the two
		// messages also turns it off for the other. Only the ADT branch offers a property page
		// link; the other branch uses the plain dialog or popup.
		if (isAdtResource) {
			notify(visibility, severity,
					"com.melnevo.ide.eclipse.preferences.dontShowDialogForResourceNotMelnevoEnabledNotificationAgain",
					"Melnevo Not Enabled for Project",
					MessageFormat.format("Melnevo is not enabled for the project of resource {0}.",
							resource.toDisplayString()),
					"Configure your project on the <a>'Melnevo'</a> property page.",
					SelectionHandlers.openingProjectProperties(resource,
							"com.melnevo.ide.properties.MelnevoResourceMappingPropertyPage"));
		} else {
			notify(visibility, severity,
					"com.melnevo.ide.eclipse.preferences.dontShowDialogForResourceNotMelnevoEnabledNotificationAgain",
					"No .melnevo.toml Configuration File Found",
					MessageFormat.format(
							"No .melnevo.toml configuration file was found in the path hierarchy of {0}.",
							resource.toDisplayString()));
		}
	}

	@Override
	public void reportNoMappingFound(ENotificationVisibility visibility, ENotificationSeverity severity,
										NoMappingFoundNotification notification) {
		ResourceReference resource = notification.getResource();
		// Links to the same resource mapping property page as the missing-server and
		// missing-project reports, opened for the unmapped resource itself.
		notify(visibility, severity,
				"com.melnevo.ide.eclipse.preferences.dontShowDialogForNoMappingFoundNotificationAgain",
				"No Mapping Found",
				MessageFormat.format("Could not map the local resource {0} to a resource on the Melnevo server.",
						resource.toDisplayString()),
				"Configure your project on the <a>'Melnevo'</a> property page.",
				SelectionHandlers.openingProjectProperties(resource,
						"com.melnevo.ide.properties.MelnevoResourceMappingPropertyPage"));
	}

	@Override
	public void reportTomlConfigInvalid(ENotificationVisibility visibility, ENotificationSeverity severity,
										   TomlConfigInvalidNotification notification) {
		// The notification's message fills {0} in front of the inherited-configuration hint;
		// MessageFormat does not reparse arguments, so braces inside that message are copied
		// literally.
		notify(visibility, severity,
				"com.melnevo.ide.eclipse.preferences.dontShowDialogForTomlConfigInvalidNotificationAgain",
				"Melnevo IDE Configuration File Invalid", MessageFormat
						.format("{0} - Note that the issue may be inherited from a parent configuration file.",
								notification.getMessage()));
	}

	@Override
	public void reportFailedOpenUris(ENotificationVisibility visibility, ENotificationSeverity severity,
										FailedOpenUrisNotification notification) {
		// Plain concatenation is used instead of MessageFormat, so the formatted URI list is
		// inserted verbatim with no quote or brace handling.
		notify(visibility, severity,
				"com.melnevo.ide.eclipse.preferences.dontShowDialogForFailedOpenUrisNotificationAgain",
				"Cannot Open Browser",
				"Failed to open the following URIs in your browser: " + notification.getFailedUrisFormatted());
	}

	@Override
	public void reportCheckDescriptionNotFound(ENotificationVisibility visibility, ENotificationSeverity severity,
												  CheckDescriptionNotFoundNotification notification) {
		// Doubled single quotes are MessageFormat's escape for a literal quote, so check id abc is
		// shown as 'abc'.
		notify(visibility, severity,
				"com.melnevo.ide.eclipse.preferences.dontShowDialogForCheckDescriptionNotFoundNotificationAgain",
				"Check Description Not Found",
				MessageFormat.format("No check description found for type ID ''{0}''", notification.getCheckId()));
	}

	@Override
	public void reportSapMelnevoSyncTimeout(ENotificationVisibility visibility, ENotificationSeverity severity,
												 SapMelnevoSyncTimeoutNotification notification) {
		notify(visibility, severity,
				"com.melnevo.ide.eclipse.preferences.dontShowDialogForSapMelnevoSyncTimeoutNotificationAgain",
				"Timeout", MessageFormat.format("Timeout while updating the SAP system: {0}",
						notification.getSapSystemId()));
	}

	@Override
	public void reportSslCertificateProblem(ENotificationVisibility visibility, ENotificationSeverity severity,
											   SslCertificateProblemNotification notification) {
		// SSL, connection and proxy failures reuse the notification's own message text without
		// further formatting.
		notify(visibility, severity,
				"com.melnevo.ide.eclipse.preferences.dontShowDialogForSslCertificateProblemNotificationAgain",
				"SSL Certificate Problem", notification.getMessage());
	}

	@Override
	public void reportResourceNotUnderVersionControl(ENotificationVisibility visibility,
														ENotificationSeverity severity, ResourceNotUnderVersionControlNotification notification) {
		notify(visibility, severity,
				"com.melnevo.ide.eclipse.preferences.dontShowDialogForResourceNotUnderVersionControlNotificationAgain",
				"Not Under Version Control", MessageFormat.format("The resource {0} is not under version control.",
						notification.getResource().toDisplayString()));
	}

	@Override
	public void reportResourceHasUnsupportedType(ENotificationVisibility visibility,
													ENotificationSeverity severity, UnsupportedTypeNotification notification) {
		notify(visibility, severity,
				"com.melnevo.ide.eclipse.preferences.dontShowDialogForResourceHasUnsupportedTypeNotificationAgain",
				"Unknown File Type",
				MessageFormat.format("The resource {0} has an unknown file type, which is not supported",
						notification.getResource().toDisplayString()));
	}

	@Override
	public void reportProxyConnectionFailure(ENotificationVisibility visibility, ENotificationSeverity severity,
												ProxyConnectionFailureNotification notification) {
		// The stored key must stay exactly as written, including its differing wording; renaming
		// it would lose any "don't show again" choice users already saved under it.
		notify(visibility, severity,
				"com.melnevo.ide.eclipse.preferences.dontShowDialogForReportProxyConnectionFailureNotificationAgain",
				"Proxy Connection Failure", notification.getMessage());
	}

	@Override
	public void reportUnexpectedResourceType(ENotificationVisibility visibility, ENotificationSeverity severity,
												UnexpectedResourceTypeNotification notification) {
		ResourceReference resource = notification.getResource();
		RemoteResourceReference remoteReference = notification.getRemoteReference();
		// The remote reference supplies the code path, project and server URL for {1} to {3}, and
		// the local directory fills {0}.
		notify(visibility, severity,
				"com.melnevo.ide.eclipse.preferences.dontShowDialogForUnexpectedResourceTypeNotificationAgain",
				"Unexpected Melnevo Resource",
				MessageFormat.format(
						"The local directory {0} got mapped to resource {1} in project {2} on the Melnevo server {3}, but does not correspond to a directory there.",
						resource.toDisplayString(), remoteReference.getCodePath(),
						remoteReference.getMelnevoProject(), remoteReference.getServerUrl()),
				"Edit the <a>'.melnevo.toml'</a> configuration file.",
				SelectionHandlers.openingEditor(ResourceReference.forFile(resource.toUri().resolve(".melnevo.toml"))));
	}

	/**
	 * Dispatch for notifications that carry a link. A null visibility matches no branch and fails
	 * with NullPointerException on name(); any other unlisted value gets IllegalArgumentException.
	 */
	private void notify(ENotificationVisibility visibility, ENotificationSeverity severity,
						String dontShowDialogAgainPreferenceKey, String title, String message,
						String linkText, Consumer<SelectionEvent> linkHandler) {
		if (visibility == ENotificationVisibility.OBTRUSIVE) {
			showDialog(severity, preferenceStore, dontShowDialogAgainPreferenceKey, title, message, linkText,
					linkHandler);
		} else if (visibility == ENotificationVisibility.UNOBTRUSIVE) {
			showPopup(severity, title, message, linkText, linkHandler);
		} else if (visibility == ENotificationVisibility.SUBTLE) {
			showLogMessage(severity, title, message);
		} else {
			throw new IllegalArgumentException(visibility.name());
		}
	}

	/**
	 * Same dispatch for notifications without a link; passing null for both link arguments makes
	 * showDialog and showPopup choose their link-less variants.
	 */
	private void notify(ENotificationVisibility visibility, ENotificationSeverity severity,
						String dontShowDialogAgainPreferenceKey, String title, String message) {
		if (visibility == ENotificationVisibility.OBTRUSIVE) {
			showDialog(severity, preferenceStore, dontShowDialogAgainPreferenceKey, title, message, null, null);
		} else if (visibility == ENotificationVisibility.UNOBTRUSIVE) {
			showPopup(severity, title, message, null, null);
		} else if (visibility == ENotificationVisibility.SUBTLE) {
			showLogMessage(severity, title, message);
		} else {
			throw new IllegalArgumentException(visibility.name());
		}
	}

	/**
	 * Opens the modal dialog, or a popup if the user has already turned this dialog off, so an
	 * obtrusive notification is downgraded rather than dropped.
	 */
	private static void showDialog(ENotificationSeverity severity, IPreferenceStore preferenceStore,
								   String dontShowDialogAgainPreferenceKey, String title, String message, @Nullable String linkText,
								   @Nullable Consumer<SelectionEvent> linkHandler) {
		// The preference is checked now, when the notification is reported, not when the dialog is
		// later built on the display.
		if (isDontShowDialogAgain(preferenceStore, dontShowDialogAgainPreferenceKey)) {
			showPopup(severity, title, message, linkText, linkHandler);
			return;
		}

		Consumer<Display> displayOperation;
		// A link dialog is used only when both link text and handler are non-null; if only one is
		// given, the plain toggle dialog is shown and the link is dropped.
		if (linkText != null && linkHandler != null) {
			// Both dialog variants start with the toggle unchecked and receive the store and the
			// same key that isDontShowDialogAgain reads on the next report.
			displayOperation = display -> MessageDialogWithLinkAndToggle.open(toDialogKind(severity),
					display.getActiveShell(), title, message, MessageDialog.NONE, DONT_SHOW_DIALOG_AGAIN_MESSAGE, false,
					preferenceStore, dontShowDialogAgainPreferenceKey, linkText,
					SelectionListener.widgetSelectedAdapter(linkHandler));
		} else {
			displayOperation = display -> MessageDialogWithToggle.open(toDialogKind(severity), display.getActiveShell(),
					title, message, DONT_SHOW_DIALOG_AGAIN_MESSAGE, false, preferenceStore,
					dontShowDialogAgainPreferenceKey, MessageDialog.NONE);
		}
		// The dialog is built only inside the lambda, so toDialogKind runs when
		// DisplayUtils.asyncExec invokes it; an unsupported severity therefore throws there, not
		// in the report method.
		DisplayUtils.asyncExec(displayOperation);
	}

	/**
	 * Popups have no toggle, so the preference store never suppresses them; this is why showDialog
	 * can fall back to this method.
	 */
	private static void showPopup(ENotificationSeverity severity, String title, String message,
								  @Nullable String linkText, @Nullable Consumer<SelectionEvent> linkHandler) {
		Consumer<Display> displayOperation;
		if (linkText != null && linkHandler != null) {
			displayOperation = display -> MessagePopupWithLink.show(toDialogKind(severity), display, title, message,
					linkText, SelectionListener.widgetSelectedAdapter(linkHandler));
		} else {
			// Only the link-less popup takes an icon, built by toPopupIcon when the lambda runs.
			displayOperation = display -> MessagePopup.show(toDialogKind(severity), display, toPopupIcon(severity),
					title, message);
		}
		DisplayUtils.asyncExec(displayOperation);
	}

	/**
	 * Writes to the log of the bundle that loaded this class, using the bundle's symbolic name as
	 * plug-in id. The entry reads title, colon, message, for example "Timeout: Timeout while
	 * updating the SAP system: X". toStatusSeverity runs immediately, so an unsupported severity
	 * throws from the report call itself.
	 */
	private static void showLogMessage(ENotificationSeverity severity, String title, String message) {
		Bundle bundle = FrameworkUtil.getBundle(EclipseNotificationService.class);
		Status status = new Status(toStatusSeverity(severity), bundle.getSymbolicName(), title + ": " + message);
		Platform.getLog(bundle).log(status);
	}

	private static boolean isDontShowDialogAgain(IPreferenceStore preferenceStore,
												 String dontShowDialogAgainPreferenceKey) {
		// Only the exact value MessageDialogWithToggle.ALWAYS counts as turned off; any other
		// stored value, or an unset key without an ALWAYS default, lets the dialog show.
		return MessageDialogWithToggle.ALWAYS.equals(preferenceStore.getString(dontShowDialogAgainPreferenceKey));
	}

	/**
	 * Maps the two supported severities to MessageDialog kinds for both dialogs and popups; any
	 * other value reaches the throw.
	 */
	private static int toDialogKind(ENotificationSeverity severity) {
		switch (severity) {
			case WARNING:
				return MessageDialog.WARNING;
			case ERROR:
				return MessageDialog.ERROR;
		}
		throw new IllegalArgumentException(severity.name());
	}

	/**
	 * The warning or error field decoration is overlaid on the bottom right of the Melnevo
	 * notification icon. A new descriptor is built on every call.
	 */
	private static ImageDescriptor toPopupIcon(ENotificationSeverity severity) {
		// Needs a running workbench; it is called only from inside the link-less popup's display
		// lambda.
		ISharedImages sharedImages = PlatformUI.getWorkbench().getService(ISharedImages.class);

		switch (severity) {
			case WARNING:
				return new DecorationOverlayIcon(Icons.MELNEVO_NOTIFICATION_ICON,
						sharedImages.getImageDescriptor(ISharedImages.IMG_DEC_FIELD_WARNING),
						IDecoration.BOTTOM_RIGHT);
			case ERROR:
				return new DecorationOverlayIcon(Icons.MELNEVO_NOTIFICATION_ICON,
						sharedImages.getImageDescriptor(ISharedImages.IMG_DEC_FIELD_ERROR),
						IDecoration.BOTTOM_RIGHT);
		}
		throw new IllegalArgumentException(severity.name());
	}

	/**
	 * Log counterpart of toDialogKind, accepting the same two severities and mapping them to
	 * IStatus codes.
	 */
	private static int toStatusSeverity(ENotificationSeverity severity) {
		switch (severity) {
			case WARNING:
				return IStatus.WARNING;
			case ERROR:
				return IStatus.ERROR;
		}
		throw new IllegalArgumentException(severity.name());
	}
}
