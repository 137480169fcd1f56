/*
 * Turns each typed notification into a one-line message on a picocli writer and remembers whether
 * any of them had error severity. Every report method pulls fields from its notification, builds a
 * pattern with numbered placeholders and hands both to the private print helper. That helper
 * writes through PicocliOutput.error with the stored color scheme and updates a flag that stays
 * set once raised. After running code that reports notifications, a caller can ask
 * hasErrorsNotified whether an error-severity message was printed.
 */
package com.melnevo.ide.cli.notification.services;

import com.google.common.annotations.VisibleForTesting;
import com.melnevo.ide.cli.util.picocli.PicocliOutput;
import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.impl.ApiNotSupportedNotification;
import com.melnevo.ide.commons.notification.impl.CheckDescriptionNotFoundNotification;
import com.melnevo.ide.commons.notification.impl.ConnectionFailureNotification;
import com.melnevo.ide.commons.notification.services.ENotificationVisibility;
import com.melnevo.ide.commons.notification.impl.FailedOpenUrisNotification;
import com.melnevo.ide.commons.notification.impl.FindingFlaggingFailedNotification;
import com.melnevo.ide.commons.notification.impl.HigherServerVersionNotification;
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
import com.melnevo.ide.commons.notification.services.impl.AmnesiacNotificationMemory;
import com.melnevo.ide.commons.notification.services.impl.NotificationServiceBase;
import com.melnevo.ide.commons.notification.services.impl.SapIntegrationNotificationsUnsupported;

import java.io.PrintWriter;
import java.net.URI;
import java.text.MessageFormat;
import java.util.Objects;

import picocli.CommandLine;

/** Simple implementation of a {@link IStatefulNotificationService}. */
public class MelnevoCliNotificationService extends NotificationServiceBase implements IStatefulNotificationService,
		SapIntegrationNotificationsUnsupported {

	/**
	 * Writer that receives every message; with the CommandLine constructor this is the writer
	 * returned by getErr, not standard output.
	 */
	private final PrintWriter out;
	/**
	 * Passed unchanged to PicocliOutput.error on each print.
	 */
	private final CommandLine.Help.ColorScheme colorScheme;

	/**
	 * Starts false and becomes true on the first ERROR-severity print; nothing resets it, so later
	 * non-error reports cannot clear it.
	 */
	private boolean errorsNotified;

	/**
	 * Takes both the error writer and the color scheme from the given command line.
	 */
	public MelnevoCliNotificationService(CommandLine commandLine) {
		this(commandLine.getErr(), commandLine.getColorScheme());
	}

	@VisibleForTesting
	public MelnevoCliNotificationService(PrintWriter out, CommandLine.Help.ColorScheme colorScheme) {
		// The base class receives a factory for AmnesiacNotificationMemory, not an instance.
		super(AmnesiacNotificationMemory::new);

		// Null arguments fail here with a NullPointerException, not later inside print.
		this.out = Objects.requireNonNull(out);
		this.colorScheme = Objects.requireNonNull(colorScheme);
	}

	@Override
	public boolean hasErrorsNotified() {
		// True only if at least one report since construction had ERROR severity; reports with
		// other severities are printed but leave it unchanged.
		return this.errorsNotified;
	}

	/**
	 * The visibility argument is ignored here and in every other report method; only the severity
	 * and the notification's data affect what is printed and whether the flag is set.
	 */
	@Override
	public void reportNoMelnevoServerConfigured(ENotificationVisibility visibility,
												  ENotificationSeverity severity, NoMelnevoServerConfiguredNotification notification) {
		print(severity, "No Melnevo server configured for {0}", notification.getMappingRoot());
	}

	@Override
	public void reportNoMelnevoProjectConfigured(ENotificationVisibility visibility,
												   ENotificationSeverity severity, NoMelnevoProjectConfiguredNotification notification) {
		print(severity, "No Melnevo project configured for {0}", notification.getResource());
	}

	@Override
	public void reportPreCommitProblem(ENotificationVisibility visibility, ENotificationSeverity severity,
									   PreCommitProblemNotification notification) {
		print(severity, "{0}", notification.getMessage());
	}

	@Override
	public void reportServerUrlNotFound(ENotificationVisibility visibility, ENotificationSeverity severity,
										ServerUrlNotFoundNotification notification) {
		// An absent alternative becomes null, which leaves the hint empty.
		URI alternativeServerUrl = notification.getAlternativeServerUrl().orElse(null);
		// The hint fills {1} directly before the configuration advice, so it ends with a space.
		// With server x and alternative y the message reads "No credentials known for Melnevo
		// Server <x>. Did you mean <y>? You can configure…". With no alternative, the advice
		// follows the first sentence directly.
		String hint = "";
		if (alternativeServerUrl != null) {
			hint = MessageFormat.format("Did you mean <{0}>? ", alternativeServerUrl);
		}

		// Arguments fill {0} with the server URL, {1} with the hint and {2} with a documentation
		// constant not declared in this class.
		print(severity, "No credentials known for Melnevo Server <{0}>. {1}"
						+ "You can configure server credentials using command-line options or environment variables. "
						+ "More information can be found at <{2}>.", notification.getServerUrl(), hint,
				SERVER_CREDENTIALS_DOCS_URL);
	}

	@Override
	public void reportServerDisabled(ENotificationVisibility visibility, ENotificationSeverity severity,
									 ServerDisabledNotification notification) {
		print(severity, "The Melnevo Server <{0}> is disabled.", notification.getServer());
	}

	@Override
	public void reportConnectionFailure(ENotificationVisibility visibility, ENotificationSeverity severity,
										ConnectionFailureNotification notification) {
		print(severity, "Failed to connect with Melnevo server: {0}.", notification.getMessage());
	}

	@Override
	public void reportHttpDowngrade(ENotificationVisibility visibility, ENotificationSeverity severity,
									HttpDowngradeNotification notification) {
		// Argument order gives {0} the secure URL and {1} the insecure redirect target.
		print(severity, "Cannot connect to Melnevo server <{0}>, "
						+ "as a redirect to <{1}> would send credentials over an unencrypted connection.", notification.getSecureServerUrl(),
				notification.getInsecureServerUrl());
	}

	@Override
	public void reportRationaleRequired(ENotificationVisibility visibility, ENotificationSeverity severity,
										RationaleRequiredNotification notification) {
		print(severity, "The Melnevo server <{0}> requires a rationale to flag findings. Please retry and "
				+ "provide a rationale.", notification.getServerUrl());
	}

	@Override
	public void reportFindingFlaggingFailed(ENotificationVisibility visibility, ENotificationSeverity severity,
											FindingFlaggingFailedNotification notification) {
		print(severity, "The Melnevo server <{0}> could not flag finding {1}. " + "Check Melnevo service logs.",
				notification.getServerUrl(), notification.getFindingId());
	}

	@Override
	public void reportApiNotSupported(ENotificationVisibility visibility, ENotificationSeverity severity,
									  ApiNotSupportedNotification notification) {
		print(severity, "Service call requires Melnevo server version {0} or higher: {1}",
				notification.getLowestSupportedServerVersion(), notification.getMessage());
	}

	@Override
	public void reportHigherServerVersion(ENotificationVisibility visibility, ENotificationSeverity severity,
										  HigherServerVersionNotification notification) {
		// Four arguments fill {0} plugin version, {1} server URL, {2} server version and {3} a
		// download constant. The message counts toward hasErrorsNotified only when the caller
		// reports it with ERROR severity.
		print(severity, "The version of melnevo-dev ({0}) is lower than the version of your Melnevo server <{1}>"
						+ " ({2}). This may lead to compatibility issues."
						+ " If possible, please update melnevo-dev. More information can be found at <{3}>.",
				notification.getPluginVersion(), notification.getServerUrl(), notification.getServerVersion(),
				CLI_DOWNLOAD_URL);
	}

	@Override
	public void reportProjectNotFound(ENotificationVisibility visibility, ENotificationSeverity severity,
									  ProjectNotFoundNotification notification) {
		// Placeholders are used out of argument order: {1}, the project ID, appears in the text
		// before {0}, the server URL.
		print(severity, "Project ''{1}'' not found on Melnevo server <{0}>.",
				notification.getServerUrl(), notification.getProjectId());
	}

	@Override
	public void reportMelnevoBranchNotFound(ENotificationVisibility visibility, ENotificationSeverity severity,
											  MelnevoBranchNotFoundNotification notification) {
		// Arguments are passed as server URL, branch, project ID, but the text uses them as {1},
		// {2}, then {0}. Changing either order means changing the other to match.
		print(severity, "The branch ''{1}'' of the project ''{2}'' is not known to the Melnevo server <{0}>."
						+ " Please publish your branch for Melnevo or check out a branch known to the Melnevo server.",
				notification.getServerUrl(), notification.getBranch(), notification.getProjectId());
	}

	@Override
	public void reportResourceNotMelnevoEnabled(ENotificationVisibility visibility,
												  ENotificationSeverity severity, ResourceNotMelnevoEnabledNotification notification) {
		// The resource is shown with toDisplayString here, while reportNoMappingFound and
		// reportTomlConfigInvalid print toPath.
		print(severity, "No .melnevo.toml configuration file found in the path hierarchy of ''{0}''.",
				notification.getResource().toDisplayString());
	}

	@Override
	public void reportNoMappingFound(ENotificationVisibility visibility, ENotificationSeverity severity,
									 NoMappingFoundNotification notification) {
		print(severity, "Could not map the local path ''{0}'' to a resource on the Melnevo server.",
				notification.getResource().toPath());
	}

	@Override
	public void reportTomlConfigInvalid(ENotificationVisibility visibility, ENotificationSeverity severity,
										TomlConfigInvalidNotification notification) {
		print(severity, "The .melnevo.toml configuration in file ''{0}'' is invalid: {1}",
				notification.getTomlFileReference().toPath(), notification.getMessage());
	}

	@Override
	public void reportFailedOpenUris(ENotificationVisibility visibility, ENotificationSeverity severity,
									 FailedOpenUrisNotification notification) {
		print(severity, "Failed to open the following URIs in your web browser: {0}",
				notification.getFailedUrisFormatted());
	}

	@Override
	public void reportCheckDescriptionNotFound(ENotificationVisibility visibility, ENotificationSeverity severity,
											   CheckDescriptionNotFoundNotification notification) {
		print(severity, "No check description found for type ID ''{0}''", notification.getCheckId());
	}

	@Override
	public void reportSslCertificateProblem(ENotificationVisibility visibility, ENotificationSeverity severity,
											SslCertificateProblemNotification notification) {
		print(severity, "SSL Certificate problem: ''{0}''", notification.getMessage());
	}

	@Override
	public void reportResourceNotUnderVersionControl(ENotificationVisibility visibility,
													 ENotificationSeverity severity, ResourceNotUnderVersionControlNotification notification) {
		print(severity, "Resource is not under version control: {0}",
				notification.getResource().toDisplayString());
	}

	@Override
	public void reportUnexpectedResourceType(ENotificationVisibility visibility, ENotificationSeverity severity,
											 UnexpectedResourceTypeNotification notification) {
		// The local directory fills {0}. Code path, project and server URL all come from the same
		// remote reference and fill {1} to {3}.
		print(severity, "The local directory {0} got mapped to resource {1} in project {2} on the "
						+ "Melnevo server <{3}>, but does not correspond to a directory there.",
				notification.getResource().toDisplayString(), notification.getRemoteReference().getCodePath(),
				notification.getRemoteReference().getMelnevoProject(), notification.getRemoteReference().getServerUrl());
	}

	@Override
	public void reportResourceHasUnsupportedType(ENotificationVisibility visibility,
												 ENotificationSeverity severity, UnsupportedTypeNotification notification) {
		print(severity, "File has an unknown file type, which is not supported: ''{0}''",
				notification.getResource().toDisplayString());
	}

	@Override
	public void reportProxyConnectionFailure(ENotificationVisibility visibility, ENotificationSeverity severity,
											 ProxyConnectionFailureNotification notification) {
		print(severity, "Proxy Connection Failure: ''{0}''", notification.getMessage());
	}

	/**
	 * Every report goes through this method. Formatting and writing are delegated to
	 * PicocliOutput.error whatever the severity, so warnings also pass through the error helper.
	 */
	private void print(ENotificationSeverity severity, String pattern, Object... arguments) {
		PicocliOutput.error(out, colorScheme, pattern, arguments);
		// The compound OR keeps the flag sticky: a later non-error report computes false but
		// cannot turn an earlier true back off.
		errorsNotified |= severity == ENotificationSeverity.ERROR;
	}
}
