/*
 * Turns each reported plugin condition into an IntelliJ notification. Each report method looks up
 * localized text from MessageBundles keys, fills in fields taken from the notification object, and
 * passes the result to one of two showBalloon overloads, one with a clickable link and handler and
 * one without. showBalloon maps the visibility to a notification group and the severity to a
 * notification type and icon, builds the notification through NotificationUtils, and posts it to
 * the project held by the service. Report methods about project resources call checkProjectScope
 * first, so a service built with a null project throws before any text is looked up or shown.
 */
package com.melnevo.ide.intellij.notification.services;

import com.google.common.base.Preconditions;
import com.intellij.ide.BrowserUtil;
import com.intellij.ide.actions.OpenFileAction;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationDisplayType;
import com.intellij.notification.NotificationGroup;
import com.intellij.notification.NotificationGroupManager;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.impl.ApiNotSupportedNotification;
import com.melnevo.ide.commons.notification.impl.CheckDescriptionNotFoundNotification;
import com.melnevo.ide.commons.notification.impl.ConnectionFailureNotification;
import com.melnevo.ide.commons.notification.impl.CredentialHelperFailureNotification;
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
import com.melnevo.ide.commons.notification.impl.ServerDisabledNotification;
import com.melnevo.ide.commons.notification.impl.ServerUrlNotFoundNotification;
import com.melnevo.ide.commons.notification.impl.SslCertificateProblemNotification;
import com.melnevo.ide.commons.notification.impl.MelnevoBranchNotFoundNotification;
import com.melnevo.ide.commons.notification.impl.TomlConfigInvalidNotification;
import com.melnevo.ide.commons.notification.impl.UnexpectedResourceTypeNotification;
import com.melnevo.ide.commons.notification.impl.UnsupportedTypeNotification;
import com.melnevo.ide.commons.notification.services.impl.ImplyingNotificationMemory;
import com.melnevo.ide.commons.notification.services.impl.NotificationServiceBase;
import com.melnevo.ide.commons.notification.services.impl.SapIntegrationNotificationsUnsupported;
import com.melnevo.ide.intellij.servers.settings.MelnevoSettingsPage;
import com.melnevo.ide.intellij.util.notification.NotificationUtils;
import com.melnevo.ide.intellij.util.ui.MessageBundles;

import icons.MelnevoIcons;

import java.net.URI;
import java.util.Optional;
import java.util.function.Consumer;

import javax.swing.Icon;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Implementation of {@link NotificationServiceBase} which triggers IntelliJ balloons.
 */
@SuppressWarnings({"NullabilityAnnotations", "UnstableApiUsage"})
public class IntellijNotificationService extends NotificationServiceBase implements SapIntegrationNotificationsUnsupported {

	// Null for an application-wide service. Every balloon is posted to this value as is, and
	// checkProjectScope requires it to be non-null for project-scoped reports.
	private final @Nullable Project project;

	/**
	 * @param project The project to which this service will send notifications or {@code null} if this is an
	 *                application-wide notification service.
	 */
	public IntellijNotificationService(@Nullable Project project) {
		// The base class receives a constructor reference for ImplyingNotificationMemory, not a
		// ready instance.
		super(ImplyingNotificationMemory::new);
		this.project = project;
	}

	// The content key gets one argument, the mapping root's display string, and the balloon has no
	// link.
	@Override
	public void reportNoMelnevoServerConfigured(
			ENotificationVisibility visibility,
			ENotificationSeverity severity,
			NoMelnevoServerConfiguredNotification notification
	) {
		showBalloon(visibility, severity,
				"com.melnevo.ide.intellij.notificationGroups.NoMelnevoServer",
				MessageBundles.getMessage(getClass(), "IntellijNotificationService.noMelnevoServer.notificationGroup"),
				MessageBundles.getMessage(getClass(), "IntellijNotificationService.noMelnevoServer.title"),
				MessageBundles
						.getMessage(getClass(), "IntellijNotificationService.noMelnevoServer.content", notification.getMappingRoot()
								.toDisplayString()));
	}

	// The content key gets the resource's display string as its only argument, and the balloon has
	// no link.
	@Override
	public void reportNoMelnevoProjectConfigured(
			ENotificationVisibility visibility,
			ENotificationSeverity severity,
			NoMelnevoProjectConfiguredNotification notification
	) {
		showBalloon(visibility, severity,
				"com.melnevo.ide.intellij.notificationGroups.NoMelnevoProject",
				MessageBundles
						.getMessage(getClass(), "IntellijNotificationService.noMelnevoProject.notificationGroup"),
				MessageBundles.getMessage(getClass(), "IntellijNotificationService.noMelnevoProject.title"),
				MessageBundles
						.getMessage(getClass(), "IntellijNotificationService.noMelnevoProject.content", notification.getResource()
								.toDisplayString()));
	}

	// The notification's message is passed into the content key unchanged, and the balloon has no
	// link.
	@Override
	public void reportPreCommitProblem(
			ENotificationVisibility visibility,
			ENotificationSeverity severity,
			PreCommitProblemNotification notification
	) {
		showBalloon(visibility, severity,
				"com.melnevo.ide.intellij.notificationGroups.PreCommitProblem",
				MessageBundles
						.getMessage(getClass(), "IntellijNotificationService.preCommitProblem.notificationGroup"),
				MessageBundles.getMessage(getClass(), "IntellijNotificationService.preCommitProblem.title"),
				MessageBundles
						.getMessage(getClass(), "IntellijNotificationService.preCommitProblem.content", notification.getMessage()));
	}

	// Picks one of two content keys depending on whether an alternative server URL is known, then
	// shows a balloon whose link opens the plugin settings page.
	@Override
	public void reportServerUrlNotFound(
			ENotificationVisibility visibility,
			ENotificationSeverity severity,
			ServerUrlNotFoundNotification notification
	) {
		Optional<URI> alternativeServerUrl = notification.getAlternativeServerUrl();
		String content;
		// With an alternative, the contentWithAlternative key gets two arguments, the configured
		// server URL first and the alternative second. Without one, the plain content key gets
		// only the configured URL.
		if (alternativeServerUrl.isPresent()) {
			content =
					MessageBundles.getMessage(getClass(), "IntellijNotificationService.serverUrlNotFound.contentWithAlternative",
							notification.getServerUrl(),
							alternativeServerUrl.get());
		} else {
			content =
					MessageBundles.getMessage(getClass(), "IntellijNotificationService.serverUrlNotFound.content",
							notification.getServerUrl());
		}
		// The link handler opens the settings dialog for MelnevoSettingsPage in the project taken
		// from the click event, not from the service's own project field.
		showBalloon(visibility, severity,
				"com.melnevo.ide.intellij.notificationGroups.ServerUrlNotFound",
				MessageBundles
						.getMessage(getClass(), "IntellijNotificationService.serverUrlNotFound.notificationGroup"),
				MessageBundles.getMessage(getClass(), "IntellijNotificationService.serverUrlNotFound.title"),
				content,
				MessageBundles.getMessage(getClass(), "IntellijNotificationService.serverUrlNotFound.link"),
				e -> ShowSettingsUtil.getInstance().showSettingsDialog(e.getProject(), MelnevoSettingsPage.class));
	}

	// The content names the disabled server, and the link opens the same settings page as the
	// server URL report.
	@Override
	public void reportServerDisabled(
			ENotificationVisibility visibility,
			ENotificationSeverity severity,
			ServerDisabledNotification notification
	) {
		showBalloon(visibility, severity,
				"com.melnevo.ide.intellij.notificationGroups.ServerDisabled",
				MessageBundles.getMessage(getClass(), "IntellijNotificationService.serverDisabled.notificationGroup"),
				MessageBundles.getMessage(getClass(), "IntellijNotificationService.serverDisabled.title"),
				MessageBundles
						.getMessage(getClass(), "IntellijNotificationService.serverDisabled.content", notification.getServer()),
				MessageBundles.getMessage(getClass(), "IntellijNotificationService.serverDisabled.link"),
				e -> ShowSettingsUtil.getInstance().showSettingsDialog(e.getProject(), MelnevoSettingsPage.class));
	}

	// The failure message goes into the content, and the link leads to the settings page, where
	// the connection can be corrected.
	@Override
	public void reportConnectionFailure(
			ENotificationVisibility visibility,
			ENotificationSeverity severity,
			ConnectionFailureNotification notification
	) {
		showBalloon(visibility, severity,
				"com.melnevo.ide.intellij.notificationGroups.ConnectionFailure",
				MessageBundles.getMessage(getClass(), "IntellijNotificationService.connectionFailure.notificationGroup"),
				MessageBundles.getMessage(getClass(), "IntellijNotificationService.connectionFailure.title"),
				MessageBundles
						.getMessage(getClass(), "IntellijNotificationService.connectionFailure.content", notification.getMessage()),
				MessageBundles.getMessage(getClass(), "IntellijNotificationService.connectionFailure.link"),
				e -> ShowSettingsUtil.getInstance().showSettingsDialog(e.getProject(), MelnevoSettingsPage.class));
	}

	// The content key gets two URLs in a fixed order, the secure server URL first and then the
	// insecure one. There is no link.
	@Override
	public void reportHttpDowngrade(
			ENotificationVisibility visibility,
			ENotificationSeverity severity,
			HttpDowngradeNotification notification
	) {
		showBalloon(visibility, severity,
				"com.melnevo.ide.intellij.notificationGroups.HttpDowngrade",
				MessageBundles.getMessage(getClass(), "IntellijNotificationService.httpDowngrade.notificationGroup"),
				MessageBundles.getMessage(getClass(), "IntellijNotificationService.httpDowngrade.title"),
				MessageBundles
						.getMessage(getClass(), "IntellijNotificationService.httpDowngrade.content", notification.getSecureServerUrl(),
								notification.getInsecureServerUrl()));
	}

	// The content text is chosen by getCredentialHelperFailureContent based on the kind of
	// failure. The link opens CREDENTIAL_HELPER_DOCS_URL in the browser for the event's project.
	@Override
	public void reportCredentialHelperFailure(
			ENotificationVisibility visibility,
			ENotificationSeverity severity,
			CredentialHelperFailureNotification notification
	) {
		showBalloon(visibility, severity,
				"com.melnevo.ide.intellij.notificationGroups.CredentialHelperFailure",
				MessageBundles
						.getMessage(getClass(), "IntellijNotificationService.credentialHelperFailure.notificationGroup"),
				MessageBundles.getMessage(getClass(), "IntellijNotificationService.credentialHelperFailure.title"),
				getCredentialHelperFailureContent(notification),
				MessageBundles.getMessage(getClass(), "IntellijNotificationService.credentialHelperFailure.link"),
				e -> BrowserUtil.browse(CREDENTIAL_HELPER_DOCS_URL.toString(), e.getProject()));
	}

	// Builds the credential helper content from the failure kind. Each case uses its own message
	// key, with the server URL and program name as the first two arguments. Because this is a
	// switch expression over an enum with no default, it has to list every failure constant to
	// compile.
	private String getCredentialHelperFailureContent(CredentialHelperFailureNotification notification) {
		URI serverUrl = notification.getServerUrl();
		String program = notification.getProgram();
		return switch (notification.getFailure()) {
			case COMMAND_NOT_EXECUTED -> MessageBundles
					.getMessage(getClass(), "IntellijNotificationService.credentialHelperFailure.commandNotExecuted.content",
							serverUrl, program);
			// This is the only case that passes a third argument, the helper's exit code. For
			// example, a helper that exits with status 1 yields the server URL, the program name
			// and 1.
			case COMMAND_FAILED -> MessageBundles
					.getMessage(getClass(), "IntellijNotificationService.credentialHelperFailure.commandFailed.content",
							serverUrl, program, notification.getExitCode());
			case COMMAND_TIMED_OUT -> MessageBundles
					.getMessage(getClass(), "IntellijNotificationService.credentialHelperFailure.commandTimedOut.content",
							serverUrl, program);
			case COMMAND_INTERRUPTED -> MessageBundles
					.getMessage(getClass(), "IntellijNotificationService.credentialHelperFailure.commandInterrupted.content",
							serverUrl, program);
			case OUTPUT_UNREADABLE -> MessageBundles
					.getMessage(getClass(), "IntellijNotificationService.credentialHelperFailure.outputUnreadable.content",
							serverUrl, program);
			case OUTPUT_MALFORMED -> MessageBundles
					.getMessage(getClass(), "IntellijNotificationService.credentialHelperFailure.outputMalformed.content",
							serverUrl, program);
		};
	}

	// The content names the server URL, and the link opens FINDING_EXCLUSION_DOCS_URL in the
	// browser.
	@Override
	public void reportRationaleRequired(
			ENotificationVisibility visibility,
			ENotificationSeverity severity,
			RationaleRequiredNotification notification
	) {
		showBalloon(visibility, severity,
				"com.melnevo.ide.intellij.notificationGroups.RationaleRequired",
				MessageBundles.getMessage(getClass(), "IntellijNotificationService.rationaleRequired.notificationGroup"),
				MessageBundles.getMessage(getClass(), "IntellijNotificationService.rationaleRequired.title"),
				MessageBundles
						.getMessage(getClass(), "IntellijNotificationService.rationaleRequired.content", notification.getServerUrl()),
				MessageBundles.getMessage(getClass(), "IntellijNotificationService.rationaleRequired.link"),
				e -> BrowserUtil.browse(FINDING_EXCLUSION_DOCS_URL.toString(), e.getProject()));
	}

	// The content key gets the server URL and the id of the finding that could not be flagged, in
	// that order.
	@Override
	public void reportFindingFlaggingFailed(
			ENotificationVisibility visibility,
			ENotificationSeverity severity,
			FindingFlaggingFailedNotification notification
	) {
		showBalloon(visibility, severity,
				"com.melnevo.ide.intellij.notificationGroups.FindingFlaggingFailed",
				MessageBundles.getMessage(getClass(), "IntellijNotificationService.findingFlaggingFailed" +
																					  ".notificationGroup"),
				MessageBundles.getMessage(getClass(), "IntellijNotificationService.findingFlaggingFailed.title"),
				MessageBundles
						.getMessage(getClass(), "IntellijNotificationService.findingFlaggingFailed" +
																				".content", notification.getServerUrl(), notification.getFindingId()));
	}

	// The lowest supported server version is passed to the group label and title keys as well as
	// the content. The content itself gets the notification's message.
	@Override
	public void reportApiNotSupported(
			ENotificationVisibility visibility,
			ENotificationSeverity severity,
			ApiNotSupportedNotification notification
	) {
		showBalloon(visibility, severity,
				"com.melnevo.ide.intellij.notificationGroups.ApiNotSupported",
				MessageBundles
						.getMessage(getClass(), "IntellijNotificationService.apiNotSupported.notificationGroup",
								notification.getLowestSupportedServerVersion()),
				MessageBundles
						.getMessage(getClass(), "IntellijNotificationService.apiNotSupported.title",
								notification.getLowestSupportedServerVersion()),
				MessageBundles
						.getMessage(getClass(), "IntellijNotificationService.apiNotSupported.content",
								notification.getMessage()));
	}

	// The content key gets the server URL and the project id, in that order.
	@Override
	public void reportProjectNotFound(
			ENotificationVisibility visibility,
			ENotificationSeverity severity,
			ProjectNotFoundNotification notification
	) {
		// This runs before any message lookup, so a service without a project fails with
		// IllegalStateException and shows nothing.
		checkProjectScope();
		showBalloon(visibility, severity,
				"com.melnevo.ide.intellij.notificationGroups.ProjectNotFound",
				MessageBundles.getMessage(getClass(), "IntellijNotificationService.projectNotFound.notificationGroup"),
				MessageBundles.getMessage(getClass(), "IntellijNotificationService.projectNotFound.title"),
				MessageBundles
						.getMessage(getClass(), "IntellijNotificationService.projectNotFound.content", notification.getServerUrl(),
								notification.getProjectId()));
	}

	// The content key gets three arguments: server URL, project id and branch name. The scope
	// check runs first, as in the other resource-related reports.
	@Override
	public void reportMelnevoBranchNotFound(
			ENotificationVisibility visibility,
			ENotificationSeverity severity,
			MelnevoBranchNotFoundNotification notification
	) {
		checkProjectScope();
		showBalloon(visibility, severity,
				"com.melnevo.ide.intellij.notificationGroups.MelnevoBranchNotFound",
				MessageBundles
						.getMessage(getClass(), "IntellijNotificationService.melnevoBranchNotFound.notificationGroup"),
				MessageBundles.getMessage(getClass(), "IntellijNotificationService.melnevoBranchNotFound.title"),
				MessageBundles
						.getMessage(getClass(), "IntellijNotificationService.melnevoBranchNotFound" +
																			".content", notification.getServerUrl(),
								notification.getProjectId(), notification.getBranch()));
	}

	// Project-scoped: the content names the resource by its display string.
	@Override
	public void reportResourceNotMelnevoEnabled(
			ENotificationVisibility visibility,
			ENotificationSeverity severity,
			ResourceNotMelnevoEnabledNotification notification
	) {
		checkProjectScope();
		showBalloon(visibility, severity,
				"com.melnevo.ide.intellij.notificationGroups.ResourceNotMelnevoEnabled",
				MessageBundles.getMessage(getClass(), "IntellijNotificationService.resourceNotMelnevoEnabled" +
																			  ".notificationGroup"),
				MessageBundles.getMessage(getClass(), "IntellijNotificationService.resourceNotMelnevoEnabled" +
																		  ".title"),
				MessageBundles
						.getMessage(getClass(), "IntellijNotificationService.resourceNotMelnevoEnabled" +
																				".content", notification.getResource().toDisplayString()));
	}

	// Project-scoped: the content names the resource that has no mapping, using its display
	// string.
	@Override
	public void reportNoMappingFound(
			ENotificationVisibility visibility,
			ENotificationSeverity severity,
			NoMappingFoundNotification notification
	) {
		checkProjectScope();
		showBalloon(visibility, severity,
				"com.melnevo.ide.intellij.notificationGroups.NoMappingFound",
				MessageBundles.getMessage(getClass(), "IntellijNotificationService.noMappingFound" +
																	  ".notificationGroup"),
				MessageBundles.getMessage(getClass(), "IntellijNotificationService.noMappingFound" +
																						  ".title"),
				MessageBundles.getMessage(getClass(), "IntellijNotificationService.noMappingFound" +
																										".content", notification.getResource().toDisplayString()));
	}

	// Project-scoped report whose link opens the invalid TOML file in the editor, when that file
	// can be found.
	@Override
	public void reportTomlConfigInvalid(
			ENotificationVisibility visibility,
			ENotificationSeverity severity,
			TomlConfigInvalidNotification notification
	) {
		checkProjectScope();
		// The file is resolved when the notification is reported, and again when the link is
		// clicked if it was not found then. The lookup yields null if the virtual file system does
		// not know the path at that moment.
		VirtualFile tomlFile = LocalFileSystem.getInstance().findFileByNioFile(notification.getTomlFileReference().toPath());
		// Unlike most reports, the content text comes from the key ending in ".message" rather
		// than ".content", and it gets the notification's message as its argument.
		showBalloon(visibility, severity,
				"com.melnevo.ide.intellij.notificationGroups.TomlConfigInvalid",
				MessageBundles.getMessage(getClass(), "IntellijNotificationService.tomlConfigInvalid" +
																	  ".notificationGroup"),
				MessageBundles.getMessage(getClass(), "IntellijNotificationService.tomlConfigInvalid" +
																						  ".title"),
				MessageBundles.getMessage(getClass(), "IntellijNotificationService" +
																										".tomlConfigInvalid.message", notification.getMessage()),
				MessageBundles.getMessage(getClass(), "IntellijNotificationService" +
																												".tomlConfigInvalid.link"),
				e -> {
					// The lambda captures the file found at report time and reuses it when it is
					// non-null. Otherwise refreshAndFindFileByNioFile refreshes the virtual file
					// system for that path before looking, so a file that appeared after the
					// report can still be opened.
					VirtualFile file = tomlFile != null ? tomlFile : LocalFileSystem.getInstance()
							.refreshAndFindFileByNioFile(notification.getTomlFileReference().toPath());
					// If the file still cannot be found, the click does nothing and gives no
					// further feedback.
					if (file != null) {
						OpenFileAction.openFile(file, e.getProject());
					}
				});
	}

	// The failed URIs arrive already formatted by the notification and fill the content unchanged.
	// There is no project check or link.
	@Override
	public void reportFailedOpenUris(
			ENotificationVisibility visibility,
			ENotificationSeverity severity,
			FailedOpenUrisNotification notification
	) {
		showBalloon(visibility, severity,
				"com.melnevo.ide.intellij.notificationGroups.FailedOpenUris",
				MessageBundles.getMessage(getClass(), "IntellijNotificationService.failedOpenUris" +
																	  ".notificationGroup"),
				MessageBundles.getMessage(getClass(), "IntellijNotificationService.failedOpenUris" +
																						  ".title"),
				MessageBundles.getMessage(getClass(), "IntellijNotificationService.failedOpenUris" +
																										".content", notification.getFailedUrisFormatted()));
	}

	// The content key gets the id of the check whose description could not be found.
	@Override
	public void reportCheckDescriptionNotFound(
			ENotificationVisibility visibility,
			ENotificationSeverity severity,
			CheckDescriptionNotFoundNotification notification
	) {
		showBalloon(visibility, severity,
				"com.melnevo.ide.intellij.notificationGroups.CheckDescriptionNotFound",
				MessageBundles.getMessage(getClass(), "IntellijNotificationService.checkDescriptionNotFound" +
																	  ".notificationGroup"),
				MessageBundles.getMessage(getClass(), "IntellijNotificationService.checkDescriptionNotFound" +
																						  ".title"),
				MessageBundles.getMessage(getClass(), "IntellijNotificationService.checkDescriptionNotFound" +
																		".content", notification.getCheckId()));
	}

	// The SSL problem's message goes into the content. There is no link, and this report does not
	// require a project.
	@Override
	public void reportSslCertificateProblem(
			ENotificationVisibility visibility,
			ENotificationSeverity severity,
			SslCertificateProblemNotification notification
	) {
		showBalloon(visibility, severity,
				"com.melnevo.ide.intellij.notificationGroups.SslCertificateProblem",
				MessageBundles.getMessage(getClass(), "IntellijNotificationService.sslCertificateProblem" +
																	  ".notificationGroup"),
				MessageBundles.getMessage(getClass(), "IntellijNotificationService.sslCertificateProblem" +
																						  ".title"),
				MessageBundles.getMessage(getClass(), "IntellijNotificationService.sslCertificateProblem" +
																										".content", notification.getMessage()));
	}

	// Project-scoped: the content names the resource that is not under version control, using its
	// display string.
	@Override
	public void reportResourceNotUnderVersionControl(
			ENotificationVisibility visibility,
			ENotificationSeverity severity,
			ResourceNotUnderVersionControlNotification notification
	) {
		checkProjectScope();
		showBalloon(visibility, severity,
				"com.melnevo.ide.intellij.notificationGroups.ResourceNotUnderVersionControl",
				MessageBundles.getMessage(getClass(), "IntellijNotificationService" +
																	  ".resourceNotUnderVersionControl.notificationGroup"),
				MessageBundles.getMessage(getClass(), "IntellijNotificationService" +
																						  ".resourceNotUnderVersionControl.title"),
				MessageBundles.getMessage(getClass(), "IntellijNotificationService" +
																										".resourceNotUnderVersionControl.content", notification.getResource().toDisplayString()));
	}

	// Project-scoped: the content names the resource whose type is not supported, using its
	// display string.
	@Override
	public void reportResourceHasUnsupportedType(
			ENotificationVisibility visibility,
			ENotificationSeverity severity,
			UnsupportedTypeNotification notification
	) {
		checkProjectScope();
		showBalloon(visibility, severity,
				"com.melnevo.ide.intellij.notificationGroups.UnsupportedType",
				MessageBundles.getMessage(getClass(), "IntellijNotificationService.unsupportedType" +
																	  ".notificationGroup"),
				MessageBundles.getMessage(getClass(), "IntellijNotificationService.unsupportedType" +
																						  ".title"),
				MessageBundles.getMessage(getClass(), "IntellijNotificationService.unsupportedType" +
																										".content", notification.getResource().toDisplayString()));
	}

	// The proxy failure's message goes into the content. Unlike the direct connection failure
	// report, this one has no settings link.
	@Override
	public void reportProxyConnectionFailure(
			ENotificationVisibility visibility,
			ENotificationSeverity severity,
			ProxyConnectionFailureNotification notification
	) {
		showBalloon(visibility, severity,
				"com.melnevo.ide.intellij.notificationGroups.ProxyConnectionFailure",
				MessageBundles.getMessage(getClass(), "IntellijNotificationService.proxyConnectionFailure" +
																	  ".notificationGroup"),
				MessageBundles.getMessage(getClass(), "IntellijNotificationService.proxyConnectionFailure" +
																						  ".title"),
				MessageBundles.getMessage(getClass(), "IntellijNotificationService.proxyConnectionFailure" +
																										".content", notification.getMessage()));
	}

	// Project-scoped report whose link opens the .melnevo.toml file inside the reported resource.
	@Override
	public void reportUnexpectedResourceType(
			ENotificationVisibility visibility,
			ENotificationSeverity severity,
			UnexpectedResourceTypeNotification notification
	) {
		checkProjectScope();
		// The resource is treated as a directory and its configuration file is expected directly
		// inside it. For example, a resource at /work/repo gives /work/repo/.melnevo.toml. As
		// above, this is resolved at report time, and again on click if it was null then.
		VirtualFile tomlFile =
				LocalFileSystem.getInstance().findFileByNioFile(notification.getResource().toPath().resolve(".melnevo.toml"));
		// The content key gets four arguments in order: the resource's display string, then the
		// remote reference's code path, project and server URL.
		showBalloon(visibility, severity,
				"com.melnevo.ide.intellij.notificationGroups.UnexpectedResourceType",
				MessageBundles.getMessage(getClass(), "IntellijNotificationService.unexpectedResourceType" +
																	  ".notificationGroup"),
				MessageBundles.getMessage(getClass(), "IntellijNotificationService.unexpectedResourceType" +
																						  ".title"),
				MessageBundles.getMessage(getClass(), "IntellijNotificationService" +
																										".unexpectedResourceType.content", notification.getResource().toDisplayString(),
						notification.getRemoteReference().getCodePath(),
						notification.getRemoteReference().getMelnevoProject(),
						notification.getRemoteReference().getServerUrl()),
				MessageBundles.getMessage(getClass(), "IntellijNotificationService" +
																												".unexpectedResourceType.link"),
				e -> {
					// Uses the same fallback as the TOML report: the captured report-time file if
					// it exists, otherwise a refresh and lookup of resource/.melnevo.toml at click
					// time. A missing file makes the click do nothing.
					VirtualFile file = tomlFile != null ? tomlFile : LocalFileSystem.getInstance()
							.refreshAndFindFileByNioFile(notification.getResource().toPath().resolve(".melnevo.toml"));
					if (file != null) {
						OpenFileAction.openFile(file, e.getProject());
					}
				});
	}

	// Preconditions.checkState throws IllegalStateException with the given message when the
	// project is null. Report methods whose notification concerns a resource or a server-side
	// project call this first.
	private void checkProjectScope() {
		Preconditions.checkState(project != null, "Project missing in project-scoped service notification.");
	}

	// Overload with a link. The group comes from the base id and the visibility, and both the type
	// and the icon come from the same severity, so they always match. Callers pass their localized
	// ".notificationGroup" text as doNotAskLabel, and the base id is also handed to
	// createNotification.
	private void showBalloon(
			ENotificationVisibility visibility,
			ENotificationSeverity severity,
			String notificationGroupBaseId,
			String doNotAskLabel,
			String title,
			String content,
			String link,
			Consumer<AnActionEvent> linkHandler
	) {
		Notification notification = NotificationUtils.createNotification(
				getNotificationGroup(notificationGroupBaseId, visibility),
				toNotificationType(severity),
				toNotificationIcon(severity),
				notificationGroupBaseId,
				doNotAskLabel,
				title,
				content,
				link,
				linkHandler);
		// The project field is passed as it is, so an application-wide service hands null to
		// notify.
		notification.notify(project);
	}

	// Same as the link overload but with no link or handler. It resolves the group, type and icon
	// the same way and posts to the same project.
	private void showBalloon(
			ENotificationVisibility visibility,
			ENotificationSeverity severity,
			String notificationGroupBaseId,
			String doNotAskLabel,
			String title,
			String content
	) {
		Notification notification = NotificationUtils.createNotification(
				getNotificationGroup(notificationGroupBaseId, visibility),
				toNotificationType(severity),
				toNotificationIcon(severity),
				notificationGroupBaseId,
				doNotAskLabel,
				title,
				content);
		notification.notify(project);
	}

	// Resolves the notification group registered for a base id combined with the display type
	// chosen for the visibility.
	private static NotificationGroup getNotificationGroup(String notificationGroupBaseId, ENotificationVisibility visibility) {
		// Visibility is first mapped to a display type, and each display type then picks the
		// suffix. For example, SUBTLE gives NONE, which selects the "Log" suffix.
		NotificationDisplayType displayType = toNotificationDisplayType(visibility);
		String notificationGroupSuffix = switch (displayType) {
			case STICKY_BALLOON -> "StickyBalloon";
			case BALLOON -> "Balloon";
			case NONE -> "Log";
			// toNotificationDisplayType only ever returns the three display types listed above, so
			// this branch throws only if that mapping changes.
			default -> throw new IllegalArgumentException(displayType.toString());
		};
		// The group id is the base id plus a display suffix, for example
		// "com.melnevo.ide.intellij.notificationGroups.ServerDisabled#StickyBalloon". A base id
		// therefore needs a group registered under each of the three composed ids
		// ("#StickyBalloon", "#Balloon", "#Log"), or the lookup for that visibility finds no
		// group.
		String notificationGroupId = String.format("%s#%s", notificationGroupBaseId, notificationGroupSuffix);
		return NotificationGroupManager.getInstance().getNotificationGroup(notificationGroupId);
	}

	// Maps plugin visibility to a platform display type: OBTRUSIVE becomes a sticky balloon,
	// UNOBTRUSIVE a plain balloon, and SUBTLE NONE. INVISIBLE throws IllegalArgumentException, so
	// a report with that visibility fails here before any group lookup or display.
	@SuppressWarnings("deprecation")
	private static NotificationDisplayType toNotificationDisplayType(ENotificationVisibility visibility) {
		return switch (visibility) {
			case OBTRUSIVE -> NotificationDisplayType.STICKY_BALLOON;
			case UNOBTRUSIVE -> NotificationDisplayType.BALLOON;
			case SUBTLE -> NotificationDisplayType.NONE;
			case INVISIBLE -> throw new IllegalArgumentException("Cannot display invisible notifications");
		};
	}

	// Covers both severity constants with no default, so a new severity constant has to be added
	// here, and in toNotificationIcon, before the code compiles.
	private static NotificationType toNotificationType(ENotificationSeverity severity) {
		return switch (severity) {
			case WARNING -> NotificationType.WARNING;
			case ERROR -> NotificationType.ERROR;
		};
	}

	// Picks the plugin's own icon for each severity, matching the type chosen by
	// toNotificationType for the same severity.
	private static Icon toNotificationIcon(ENotificationSeverity severity) {
		return switch (severity) {
			case WARNING -> MelnevoIcons.Notifications.WARNING;
			case ERROR -> MelnevoIcons.Notifications.ERROR;
		};
	}
}
