/*
 * Turns each supported notification into one JSON line on the command line's error output, for an
 * editor client that parses type, subtype, message, visibility and severity. Every report method
 * picks an ErrorType, a subtype (empty except for pre-commit problems) and a MessageFormat pattern
 * with its arguments, then calls notify. notify builds the line through
 * buildNotificationForVsCode, prints it and sets the notified flag that hasErrorsNotified returns.
 * The flag is set for every printed notification whatever its severity, so a warning alone makes
 * hasErrorsNotified true.
 */
package com.melnevo.ide.cli.notification.services;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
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
import com.melnevo.ide.commons.notification.services.impl.VerifyIdeConfigurationNotificationsUnsupported;
import com.melnevo.ide.commons.util.JsonUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.text.MessageFormat;
import java.util.Objects;

import picocli.CommandLine;

/**
 * Writes incoming notifications as single-line JSON objects to the error output of the command line.
 */
public class MelnevoCliJsonNotificationService extends NotificationServiceBase implements IStatefulNotificationService,
		VerifyIdeConfigurationNotificationsUnsupported, SapIntegrationNotificationsUnsupported {

	/**
	 * Target of every JSON line. With the CommandLine constructor this is picocli's error writer.
	 */
	private final PrintWriter out;
	/**
	 * Set to true by notify and never reset for the life of this instance.
	 */
	private boolean notified;

	/**
	 * Error types that are communicated to VS Code via JSON.
	 */
	enum ErrorType {
		/**
		 * Each constant's name() is written verbatim as the JSON "type" value, so renaming a
		 * constant changes what the client has to match. Several report methods share one
		 * constant, for example INVALID_CONFIGURATION_FILE.
		 */
		PRE_COMMIT_ERROR,
		NO_CREDENTIALS_FOUND_FOR_SERVER,
		CONNECTION_TO_MELNEVO_SERVER_FAILED,
		HTTP_DOWNGRADE_REFUSED,
		CREDENTIAL_HELPER_FAILED,
		RATIONALE_REQUIRED,
		FINDING_FLAGGING_FAILED,
		MELNEVO_SERVER_COMPATIBILITY,
		PROJECT_UNKNOWN_ON_SERVER,
		BRANCH_UNKNOWN_ON_SERVER,
		NO_CONFIGURATION_FILE,
		FILE_UNKNOWN_ON_SERVER,
		UNEXPECTED_RESOURCE_TYPE,
		INVALID_CONFIGURATION_FILE,
		COULD_NOT_OPEN_IN_BROWSER,
		CHECK_DESCRIPTION_NOT_FOUND,
		SAP_MELNEVO_SYNC_TIMEOUT,
		SSL_CERTIFICATE_WARNING,
		UNSUPPORTED_FILE_TYPE,
		NO_VCS,
		PROXY_CONNECTION_FAILURE
	}

	public MelnevoCliJsonNotificationService(CommandLine commandLine) {
		// Sends notifications to picocli's error writer rather than its standard output writer.
		this(commandLine.getErr());
	}

	@VisibleForTesting
	public MelnevoCliJsonNotificationService(PrintWriter out) {
		super(AmnesiacNotificationMemory::new);
		// Rejects a null writer here, so the failure shows up at construction instead of at the
		// first notification.
		this.out = Objects.requireNonNull(out);
	}

	@Override
	public boolean hasErrorsNotified() {
		return notified;
	}

	public void reportNoMelnevoServerConfigured(ENotificationVisibility visibility, ENotificationSeverity severity,
			NoMelnevoServerConfiguredNotification notification) {
		// The empty subtype is still serialized, as an empty string, not left out. The same type
		// is also used by the missing-project and invalid-TOML reports, so only the message tells
		// them apart.
		notify(visibility, severity, ErrorType.INVALID_CONFIGURATION_FILE, "", "No Melnevo server configured for {0}",
				notification.getMappingRoot().toDisplayString());
	}

	public void reportNoMelnevoProjectConfigured(ENotificationVisibility visibility, ENotificationSeverity severity,
			NoMelnevoProjectConfiguredNotification notification) {
		notify(visibility, severity, ErrorType.INVALID_CONFIGURATION_FILE, "",
				"No Melnevo project configured for {0}", notification.getResource().toDisplayString());
	}

	public void reportPreCommitProblem(ENotificationVisibility visibility, ENotificationSeverity severity,
			PreCommitProblemNotification notification) {
		// The message is passed as the argument to a bare "{0}", so apostrophes and braces inside
		// it print literally instead of being read by MessageFormat. This is the only call with a
		// non-empty subtype, taken from the notification's type.
		notify(visibility, severity, ErrorType.PRE_COMMIT_ERROR, notification.getType(), "{0}",
				notification.getMessage());
	}

	public void reportServerUrlNotFound(ENotificationVisibility visibility, ENotificationSeverity severity,
			ServerUrlNotFoundNotification notification) {
		// The Optional is unwrapped to null so the branch can pick between the two patterns. With
		// an alternative present, that second URL is added as a suggestion in place of {1}.
		URI alternativeServerUrl = notification.getAlternativeServerUrl().orElse(null);
		if (alternativeServerUrl == null) {
			notify(visibility, severity, ErrorType.NO_CREDENTIALS_FOUND_FOR_SERVER, "",
					"No credentials known for Melnevo Server <{0}>.", notification.getServerUrl());
		} else {
			notify(visibility, severity, ErrorType.NO_CREDENTIALS_FOUND_FOR_SERVER, "",
					"No credentials known for Melnevo Server <{0}>. Did you mean <{1}>?",
					notification.getServerUrl(), alternativeServerUrl);
		}
	}

	public void reportServerDisabled(ENotificationVisibility visibility, ENotificationSeverity severity,
			ServerDisabledNotification notification) {
		// Shares NO_CREDENTIALS_FOUND_FOR_SERVER with reportServerUrlNotFound, so a client can
		// tell the two cases apart only by the message text.
		notify(visibility, severity, ErrorType.NO_CREDENTIALS_FOUND_FOR_SERVER, "",
				"The Melnevo Server <{0}> is disabled.", notification.getServer());
	}

	public void reportConnectionFailure(ENotificationVisibility visibility, ENotificationSeverity severity,
			ConnectionFailureNotification notification) {
		notify(visibility, severity, ErrorType.CONNECTION_TO_MELNEVO_SERVER_FAILED, "",
				"Failed to connect with Melnevo server: {0}.", notification.getMessage());
	}

	public void reportHttpDowngrade(ENotificationVisibility visibility, ENotificationSeverity severity,
			HttpDowngradeNotification notification) {
		// Argument order matters: {0} takes the secure URL that was requested, and {1} takes the
		// insecure URL of the redirect.
		notify(visibility, severity, ErrorType.HTTP_DOWNGRADE_REFUSED, "",
				"Cannot connect to Melnevo server <{0}>, as a redirect to <{1}> would send credentials over an unencrypted connection.",
				notification.getSecureServerUrl(), notification.getInsecureServerUrl());
	}

	public void reportCredentialHelperFailure(ENotificationVisibility visibility, ENotificationSeverity severity,
			CredentialHelperFailureNotification notification) {
		// The same text as in the standard output format. It is passed as the argument to "{0}",
		// so quotes and braces in it are not parsed by MessageFormat.
		notify(visibility, severity, ErrorType.CREDENTIAL_HELPER_FAILED, "", "{0}",
				MelnevoCliNotificationService.formatCredentialHelperFailure(notification));
	}

	public void reportRationaleRequired(ENotificationVisibility visibility, ENotificationSeverity severity,
			RationaleRequiredNotification notification) {
		notify(visibility, severity, ErrorType.RATIONALE_REQUIRED, "",
				"Melnevo server {0} requires a rationale to flag findings. Please retry and provide a rationale.",
				notification.getServerUrl());
	}

	public void reportFindingFlaggingFailed(ENotificationVisibility visibility, ENotificationSeverity severity,
			FindingFlaggingFailedNotification notification) {
		// If getFindingId returns a Number, MessageFormat formats it with the default locale's
		// number format. In an English locale, 1234 would then print as 1,234.
		notify(visibility, severity, ErrorType.FINDING_FLAGGING_FAILED, "",
				"Melnevo server {0} could not flag finding {1}. Check Melnevo service logs.",
				notification.getServerUrl(), notification.getFindingId());
	}

	public void reportApiNotSupported(ENotificationVisibility visibility, ENotificationSeverity severity,
			ApiNotSupportedNotification notification) {
		// Message and version appear in reversed order relative to the arguments, since {0} is the
		// version and {1} is the message text.
		notify(visibility, severity, ErrorType.MELNEVO_SERVER_COMPATIBILITY, "",
				"Service call requires Melnevo server version {0} or higher: {1}",
				notification.getLowestSupportedServerVersion(), notification.getMessage());
	}

	public void reportProjectNotFound(ENotificationVisibility visibility, ENotificationSeverity severity,
			ProjectNotFoundNotification notification) {
		// The placeholders are out of argument order. With a server URL printing as S and project
		// ID p1, the message reads: Project 'p1' not found on Melnevo server <S>. Doubled
		// apostrophes print as single quotes.
		notify(visibility, severity, ErrorType.PROJECT_UNKNOWN_ON_SERVER, "",
				"Project ''{1}'' not found on Melnevo server <{0}>.", notification.getServerUrl(),
				notification.getProjectId());
	}

	public void reportMelnevoBranchNotFound(ENotificationVisibility visibility, ENotificationSeverity severity,
			MelnevoBranchNotFoundNotification notification) {
		// The two string literals are joined into one pattern before formatting. {0} is the
		// server, {1} the branch and {2} the project, matching the argument order.
		notify(visibility, severity, ErrorType.BRANCH_UNKNOWN_ON_SERVER, "",
				"The branch ''{1}'' of the project ''{2}'' is not known to the Melnevo server <{0}>. " +
						"Please publish your branch for Melnevo or check out a branch known to the Melnevo server.",
				notification.getServerUrl(), notification.getBranch(), notification.getProjectId());
	}

	public void reportResourceNotMelnevoEnabled(ENotificationVisibility visibility, ENotificationSeverity severity,
			ResourceNotMelnevoEnabledNotification notification) {
		// A single apostrophe here would start a quoted section and print "{0}" literally. The
		// doubled apostrophes are needed to get quotes around the path.
		notify(visibility, severity, ErrorType.NO_CONFIGURATION_FILE, "",
				"No .melnevo.toml configuration file found in the path hierarchy of ''{0}''.",
				notification.getResource().toDisplayString());
	}

	public void reportNoMappingFound(ENotificationVisibility visibility, ENotificationSeverity severity,
			NoMappingFoundNotification notification) {
		// Uses toPath() rather than toDisplayString() like the other resource messages, so the
		// message shows the path form of the resource.
		notify(visibility, severity, ErrorType.FILE_UNKNOWN_ON_SERVER, "",
				"Could not map the local path ''{0}'' to a resource on the Melnevo server.",
				notification.getResource().toPath());
	}

	public void reportTomlConfigInvalid(ENotificationVisibility visibility, ENotificationSeverity severity,
			TomlConfigInvalidNotification notification) {
		notify(visibility, severity, ErrorType.INVALID_CONFIGURATION_FILE, "",
				"The .melnevo.toml configuration in file ''{0}'' is invalid: {1}",
				notification.getTomlFileReference().toPath(), notification.getMessage());
	}

	public void reportUnexpectedResourceType(ENotificationVisibility visibility, ENotificationSeverity severity,
			UnexpectedResourceTypeNotification notification) {
		// Three of the four arguments come from the same remote reference: code path, project and
		// server URL. Only {0} describes the local directory.
		notify(visibility, severity, ErrorType.UNEXPECTED_RESOURCE_TYPE, "",
				"The local directory {0} got mapped to resource {1} in project {2} on the Melnevo server <{3}>, but does "
						+ "not correspond to a directory there.",
				notification.getResource().toDisplayString(), notification.getRemoteReference().getCodePath(),
				notification.getRemoteReference().getMelnevoProject(),
				notification.getRemoteReference().getServerUrl());
	}

	public void reportFailedOpenUris(ENotificationVisibility visibility, ENotificationSeverity severity,
			FailedOpenUrisNotification notification) {
		// The failed URIs arrive already joined into one string, so a single placeholder covers
		// any number of them.
		notify(visibility, severity, ErrorType.COULD_NOT_OPEN_IN_BROWSER, "",
				"Failed to open the following URIs in your web browser: {0}", notification.getFailedUrisFormatted());
	}

	public void reportCheckDescriptionNotFound(ENotificationVisibility visibility, ENotificationSeverity severity,
			CheckDescriptionNotFoundNotification notification) {
		notify(visibility, severity, ErrorType.CHECK_DESCRIPTION_NOT_FOUND, "",
				"No check description found for type ID ''{0}''", notification.getCheckId());
	}

	public void reportSslCertificateProblem(ENotificationVisibility visibility, ENotificationSeverity severity,
											SslCertificateProblemNotification sslCertificateErrorNotification) {
		// The SSL message is wrapped in single quotes. Because it is an argument, braces or
		// apostrophes inside it are not interpreted.
		notify(visibility, severity, ErrorType.SSL_CERTIFICATE_WARNING, "", "SSL Certificate problem: ''{0}''",
				sslCertificateErrorNotification.getMessage());
	}

	public void reportResourceNotUnderVersionControl(ENotificationVisibility visibility, ENotificationSeverity severity,
			ResourceNotUnderVersionControlNotification notification) {
		// Uses the display string of the resource without quotes, unlike the unsupported-type
		// message below.
		notify(visibility, severity, ErrorType.NO_VCS, "", "Resource is not under version control: {0}",
				notification.getResource().toDisplayString());
	}

	public void reportResourceHasUnsupportedType(ENotificationVisibility visibility,
												 ENotificationSeverity severity, UnsupportedTypeNotification notification) {
		notify(visibility, severity, ErrorType.UNSUPPORTED_FILE_TYPE, "",
				"''{0}'' has an unknown file type, which is not supported",
				notification.getResource().toDisplayString());
	}

	public void reportProxyConnectionFailure(ENotificationVisibility visibility,
											 ENotificationSeverity severity, ProxyConnectionFailureNotification notification) {
		// Like the SSL report, the proxy failure message is quoted and passed as an argument, not
		// as part of the pattern.
		notify(visibility, severity, ErrorType.PROXY_CONNECTION_FAILURE, "", "Proxy Connection Failure: ''{0}''",
				notification.getMessage());
	}

	/**
	 * Creates a notification out of the given pattern and arguments and prints it to the output.
	 *
	 * @param errorType    the type of the error, that can be processed by VS Code (e.g. invalid configuration)
	 * @param errorSubtype used for additional visual distinction between notifications of the same type
	 * @param pattern      that can have placeholders to include the arguments into the text
	 * @param arguments    are the values for the placeholders
	 */
	private void notify(ENotificationVisibility visibility, ENotificationSeverity severity, ErrorType errorType,
						String errorSubtype, String pattern,
						Object... arguments) {
		// println adds the line separator that ends each JSON record. PrintWriter does not throw
		// on write errors; they only show through checkError. The flag is therefore set even if
		// the line never reached the stream.
		out.println(buildNotificationForVsCode(visibility, severity, errorType, errorSubtype, pattern, arguments));
		notified = true;
	}

	/**
	 * The object that is serialized into a Json string and printed to the output.
	 *
	 * @param type       the type string of the error
	 * @param subtype    the subtype string of the error
	 * @param message    the formatted message
	 * @param visibility a string representation of the {@link ENotificationVisibility}
	 * @param severity   a string representation of the {@link ENotificationSeverity}
	 */
	private record NotificationSerializationObject(@JsonProperty("type") String type,
												   @JsonProperty("subtype") String subtype,
												   @JsonProperty("message") String message,
												   @JsonProperty("visibility") String visibility,
												   @JsonProperty("severity") String severity) {
		/**
		 * The JSON keys come from these annotations, not from the Java names. Changing one changes
		 * the field name the client must read.
		 */
		@JsonProperty("type")
		public String type() {
			return type;
		}

		@JsonProperty("subtype")
		public String subtype() {
			return subtype;
		}

		@JsonProperty("message")
		public String message() {
			return message;
		}

		@JsonProperty("visibility")
		public String visibility() {
			return visibility;
		}

		@JsonProperty("severity")
		public String severity() {
			return severity;
		}
	}

	/**
	 * Serializes the notification as a JSON object on a single line.
	 */
	private static CharSequence buildNotificationForVsCode(ENotificationVisibility visibility,
														   ENotificationSeverity severity, ErrorType errorType,
														   String errorSubtype, String pattern, Object[] arguments) {
		try {
			// The three enum arguments are turned into their constant names, so a
			// project-not-found error at ERROR severity yields "type":"PROJECT_UNKNOWN_ON_SERVER"
			// and "severity":"ERROR". In the replacements below, each LF becomes a space first and
			// CR is then removed, so a CRLF break ends up as one space.
			return JsonUtils.serialize(new NotificationSerializationObject(errorType.name(), errorSubtype,
							MessageFormat.format(pattern, arguments), visibility.name(), severity.name()))
					// keep the JSON on a single line
					.replace("\n", " ").replace("\r", "");
		} catch (IOException e) {
			// Rethrowing as AssertionError, an unchecked Error, keeps the checked IOException out
			// of notify and every report method. Handlers that catch only Exception will not catch
			// it.
			throw new AssertionError(e);
		}
	}
}
