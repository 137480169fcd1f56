/*
 * Turns notification callbacks into single printed messages for a command-line run, and remembers
 * whether any of them had error severity. Each report method builds a pattern and its arguments
 * from the notification and hands them to print, which writes to one PrintWriter with one color
 * scheme and updates the error flag. The patterns use MessageFormat syntax, so '' stands for a
 * literal apostrophe and {n} picks the n-th argument. After a run, callers can read
 * hasErrorsNotified to learn whether an ERROR-severity notification was printed. The base class
 * gets a factory for AmnesiacNotificationMemory instances.
 */
package com.melnevo.ide.cli.notification.services;

import com.google.common.annotations.VisibleForTesting;
import com.melnevo.ide.cli.util.picocli.PicocliOutput;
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
import com.melnevo.ide.commons.notification.services.impl.AmnesiacNotificationMemory;
import com.melnevo.ide.commons.notification.services.impl.NotificationServiceBase;
import com.melnevo.ide.commons.notification.services.impl.SapIntegrationNotificationsUnsupported;

import java.io.PrintWriter;
import java.net.URI;
import java.text.MessageFormat;
import java.util.Objects;

import picocli.CommandLine;

/**
 * Melnevo CLI implementation of
 * {@link com.melnevo.ide.commons.notification.services.INotificationService} interface that prints the corresponding
 * notification messages.
 */
public class MelnevoCliNotificationService extends NotificationServiceBase
		implements IStatefulNotificationService, SapIntegrationNotificationsUnsupported {

	/**
	 * Every message goes to this writer, whatever its severity.
	 */
	private final PrintWriter out;

	/**
	 * Passed with each message to PicocliOutput so the output can be styled.
	 */
	private final CommandLine.Help.ColorScheme colorScheme;

	/**
	 * Starts false and is only ever set with |= in print, so once an ERROR-severity message is
	 * printed it stays true for the life of this instance.
	 */
	private boolean errorsNotified;

	public MelnevoCliNotificationService(CommandLine cmd) {
		// Uses the command line's error stream, not its standard output, so every notification,
		// errors and warnings alike, is written there.
		this(cmd.getErr(), cmd.getColorScheme());
	}

	@VisibleForTesting
	public MelnevoCliNotificationService(PrintWriter out, CommandLine.Help.ColorScheme colorScheme) {
		super(AmnesiacNotificationMemory::new);
		// A null writer or color scheme fails here with a NullPointerException rather than later,
		// on the first notification.
		this.out = Objects.requireNonNull(out);
		this.colorScheme = Objects.requireNonNull(colorScheme);
	}

	@Override
	public boolean hasErrorsNotified() {
		// True if at least one ERROR-severity notification went through print; notifications of
		// lower severity are still printed but leave this false.
		return errorsNotified;
	}

	@Override
	public void reportNoMelnevoServerConfigured(ENotificationVisibility visibility, ENotificationSeverity severity,
			NoMelnevoServerConfiguredNotification notification) {
		print(severity, "No Melnevo server configured for {0}", notification.getMappingRoot());
	}

	@Override
	public void reportNoMelnevoProjectConfigured(ENotificationVisibility visibility, ENotificationSeverity severity,
			NoMelnevoProjectConfiguredNotification notification) {
		print(severity, "No Melnevo project configured for {0}", notification.getResource());
	}

	@Override
	public void reportPreCommitProblem(ENotificationVisibility visibility, ENotificationSeverity severity,
			PreCommitProblemNotification notification) {
		// The message is passed as an argument to a bare "{0}" pattern, not used as the pattern
		// itself, so braces or apostrophes in it are printed as they are.
		print(severity, "{0}", notification.getMessage());
	}

	@Override
	public void reportServerUrlNotFound(ENotificationVisibility visibility, ENotificationSeverity severity,
			ServerUrlNotFoundNotification notification) {
		// An empty Optional is turned into null so the check below can choose whether to add a
		// hint.
		URI alternativeServerUrl = notification.getAlternativeServerUrl()
				.orElse(null);
		// The hint stays empty when no alternative URL exists, so the surrounding sentences join
		// directly: "...Server <a>. You can configure...". With an alternative b it reads
		// "...Server <a>. Did you mean <b>? You can configure...", which is why the hint ends in a
		// space.
		String hint = "";
		if (alternativeServerUrl != null) {
			hint = MessageFormat.format("Did you mean <{0}>? ", alternativeServerUrl);
		}
		print(severity,
				"No credentials known for Melnevo Server <{0}>. " +
						"{1}" +
						"You can configure server credentials using command-line options or environment variables. " +
						"More information can be found at <{2}>.",
				notification.getServerUrl(), hint, SERVER_CREDENTIALS_DOCS_URL);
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
		print(severity,
				"Cannot connect to Melnevo server <{0}>," +
						" as a redirect to <{1}> would send credentials over an unencrypted connection.",
				notification.getSecureServerUrl(), notification.getInsecureServerUrl());
	}

	@Override
	public void reportCredentialHelperFailure(ENotificationVisibility visibility, ENotificationSeverity severity,
			CredentialHelperFailureNotification notification) {
		// The full message is built by the static formatter and passed as the only argument, so it
		// is printed without being parsed as a pattern again.
		print(severity, "{0}", formatCredentialHelperFailure(notification));
	}

	/** Returns a human-readable message describing the failure. */
	public static String formatCredentialHelperFailure(CredentialHelperFailureNotification notification) {
		URI serverUrl = notification.getServerUrl();
		String program = notification.getProgram();
		// A switch expression over the failure enum with no default must list every constant, so
		// adding a constant without a case here stops the code from compiling.
		String failure = switch (notification.getFailure()) {
			case COMMAND_NOT_EXECUTED -> MessageFormat.format(
					"Cannot authenticate with Melnevo server <{0}>, as the credential helper {1} could not " +
							"be found or executed.",
					serverUrl, program);
			// The #-pattern prints the exit code with no grouping separators, e.g. 1234 rather
			// than 1,234.
			case COMMAND_FAILED -> MessageFormat.format(
					"Cannot authenticate with Melnevo server <{0}>, as the credential helper {1} exited with " +
							"code {2,number,#}.",
					serverUrl, program, notification.getExitCode());
			case COMMAND_TIMED_OUT -> MessageFormat.format(
					"Cannot authenticate with Melnevo server <{0}>, as the credential helper {1} did not " +
							"finish in time.",
					serverUrl, program);
			case COMMAND_INTERRUPTED -> MessageFormat.format(
					"Cannot authenticate with Melnevo server <{0}>, as the credential helper {1} was aborted.",
					serverUrl, program);
			case OUTPUT_UNREADABLE ->
					MessageFormat.format(
							"Cannot authenticate with Melnevo server <{0}>, as the output of the credential " +
									"helper {1} could not be read.",
							serverUrl, program);
			case OUTPUT_MALFORMED -> MessageFormat.format(
					"Cannot authenticate with Melnevo server <{0}>, as the credential helper {1} printed " +
							"something other than a bearer token.",
					serverUrl, program);
		};
		// The failure sentence is inserted as an argument, so apostrophes or braces in the server
		// URL or program name are not treated as format syntax; the result is that sentence
		// followed by a pointer to the credential helper documentation.
		return MessageFormat.format("{0} More information can be found at <{1}>.", failure, CREDENTIAL_HELPER_DOCS_URL);
	}

	@Override
	public void reportRationaleRequired(ENotificationVisibility visibility, ENotificationSeverity severity,
			RationaleRequiredNotification notification) {
		print(severity,
				"The Melnevo server <{0}> requires a rationale to flag findings." +
						" Please retry and provide a rationale.", notification.getServerUrl());
	}

	@Override
	public void reportFindingFlaggingFailed(ENotificationVisibility visibility, ENotificationSeverity severity,
			FindingFlaggingFailedNotification notification) {
		print(severity, "The Melnevo server <{0}> could not flag finding {1}. Check Melnevo service logs.",
				notification.getServerUrl(), notification.getFindingId());
	}

	@Override
	public void reportApiNotSupported(ENotificationVisibility visibility, ENotificationSeverity severity,
			ApiNotSupportedNotification notification) {
		print(severity, "Service call requires Melnevo server version {0} or higher: {1}",
				notification.getLowestSupportedServerVersion(), notification.getMessage());
	}

	@Override
	public void reportProjectNotFound(ENotificationVisibility visibility, ENotificationSeverity severity,
			ProjectNotFoundNotification notification) {
		// The argument indexes do not follow the order of the text: {1} is the project ID and {0}
		// the server URL, so the arguments are passed server first.
		print(severity, "Project ''{1}'' not found on Melnevo server <{0}>.", notification.getServerUrl(),
				notification.getProjectId());
	}

	@Override
	public void reportMelnevoBranchNotFound(ENotificationVisibility visibility, ENotificationSeverity severity,
			MelnevoBranchNotFoundNotification notification) {
		// Here {0} is the server URL, {1} the branch and {2} the project ID, matching the order of
		// the arguments below.
		print(severity,
				"The branch ''{1}'' of the project ''{2}'' is not known to the Melnevo server <{0}>." +
						" Please publish your branch for Melnevo or check out a branch known to the Melnevo server.",
				notification.getServerUrl(), notification.getBranch(), notification.getProjectId());
	}

	@Override
	public void reportResourceNotMelnevoEnabled(ENotificationVisibility visibility, ENotificationSeverity severity,
			ResourceNotMelnevoEnabledNotification notification) {
		print(severity,
				"No .melnevo.toml configuration file found in the path hierarchy of ''{0}''.",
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
		print(severity,
				"Failed to open the following URIs in your web browser: {0}", notification.getFailedUrisFormatted());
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
	public void reportResourceNotUnderVersionControl(ENotificationVisibility visibility, ENotificationSeverity severity,
			ResourceNotUnderVersionControlNotification notification) {
		print(severity, "Resource is not under version control: {0}", notification.getResource().toDisplayString());
	}

	@Override
	public void reportUnexpectedResourceType(ENotificationVisibility visibility, ENotificationSeverity severity,
			UnexpectedResourceTypeNotification notification) {
		// The last three values all come from the remote reference the local directory was mapped
		// to: its code path, its project and its server URL.
		print(severity,
				"The local directory {0} got mapped to resource {1} in project {2} on the Melnevo server <{3}>, but does " +
						"not correspond to a directory there.",
				notification.getResource().toDisplayString(),
				notification.getRemoteReference().getCodePath(),
				notification.getRemoteReference().getMelnevoProject(),
				notification.getRemoteReference().getServerUrl());
	}

	@Override
	public void reportResourceHasUnsupportedType(ENotificationVisibility visibility,
												 ENotificationSeverity severity,
												 UnsupportedTypeNotification notification) {
		print(severity, "File has an unknown file type, which is not supported: ''{0}''",
				notification.getResource().toDisplayString());
	}

	@Override
	public void reportProxyConnectionFailure(ENotificationVisibility visibility, ENotificationSeverity severity,
			ProxyConnectionFailureNotification notification) {
		print(severity, "Proxy Connection Failure: ''{0}''", notification.getMessage());
	}

	/**
	 * Every report method funnels through here, so this is the one place that writes output and
	 * tracks error severity.
	 */
	private void print(ENotificationSeverity severity, String pattern, Object... arguments) {
		// The writer, color scheme, pattern and arguments are handed on unchanged; this method
		// does not format anything itself.
		PicocliOutput.error(out, colorScheme, pattern, arguments);
		// Runs after the message is written; |= keeps an earlier true even when a later
		// notification has lower severity.
		errorsNotified |= severity == ENotificationSeverity.ERROR;
	}

}
