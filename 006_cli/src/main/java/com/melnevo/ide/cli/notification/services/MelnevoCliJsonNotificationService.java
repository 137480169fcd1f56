/*
 * Turns each typed notification report into one JSON line printed to a writer, which is the
 * picocli command line's error stream unless a writer is passed directly. Every report method
 * picks an ErrorType, a subtype and a MessageFormat pattern with arguments taken from the
 * notification, then hands them to notify. notify formats the message, wraps it with the type,
 * subtype, visibility and severity names in a record, serializes it and removes line breaks. It
 * also sets a flag that hasErrorsNotified exposes. The flag lets the caller check, after an
 * operation, whether anything was reported. The base class is given a supplier of
 * AmnesiacNotificationMemory as its notification memory.
 */
package com.melnevo.ide.cli.notification.services;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.impl.ApiNotSupportedNotification;
import com.melnevo.ide.commons.notification.impl.CheckDescriptionNotFoundNotification;
import com.melnevo.ide.commons.notification.impl.ConnectionFailureNotification;
import com.melnevo.ide.commons.notification.services.ENotificationVisibility;
import com.melnevo.ide.commons.notification.impl.FailedOpenUrisNotification;
import com.melnevo.ide.commons.notification.impl.HigherServerVersionNotification;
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
import com.melnevo.ide.commons.notification.impl.UnsupportedTypeNotification;
import com.melnevo.ide.commons.notification.services.impl.AmnesiacNotificationMemory;
import com.melnevo.ide.commons.notification.services.impl.NotificationServiceBase;
import com.melnevo.ide.commons.notification.services.impl.SapIntegrationNotificationsUnsupported;
import com.melnevo.ide.commons.notification.services.impl.VerifyIdeConfigurationNotificationsUnsupported;
import com.melnevo.ide.commons.util.JsonUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.Objects;

import picocli.CommandLine;

/**
 * Implementation of the notification service which prints JSON notifications to stderr.
 */
public class MelnevoCliJsonNotificationService extends
		NotificationServiceBase implements IStatefulNotificationService, VerifyIdeConfigurationNotificationsUnsupported,
		SapIntegrationNotificationsUnsupported {

	/** The supported notification types. */
	enum ErrorType {
		/**
		 * Each constant's name() is written as the "type" field of the JSON, so renaming a
		 * constant changes what consumers of the output receive.
		 */
		PRE_COMMIT_ERROR,
		NO_CREDENTIALS_FOUND_FOR_SERVER,
		CONNECTION_TO_MELNEVO_SERVER_FAILED,
		RATIONALE_REQUIRED,
		MELNEVO_SERVER_COMPATIBILITY,
		HIGHER_SERVER_VERSION,
		PROJECT_UNKNOWN_ON_SERVER,
		BRANCH_UNKNOWN_ON_SERVER,
		NO_CONFIGURATION_FILE,
		FILE_UNKNOWN_ON_SERVER,
		INVALID_CONFIGURATION_FILE,
		COULD_NOT_OPEN_IN_BROWSER,
		CHECK_DESCRIPTION_NOT_FOUND,
		SAP_MELNEVO_SYNC_TIMEOUT, SSL_CERTIFICATE_WARNING, UNSUPPORTED_FILE_TYPE, NO_VCS, PROXY_CONNECTION_FAILURE
	}

	/**
	 * Every notification is written here with println, one per line.
	 */
	private final PrintWriter out;

	/**
	 * Set to true by any notify call, whatever the severity. No shown code resets it.
	 */
	private boolean notified;

	public MelnevoCliJsonNotificationService(CommandLine commandLine) {
		// picocli's getErr writer, so notifications go to the error stream and stay apart from
		// result output.
		this(commandLine.getErr());
	}

	@VisibleForTesting
	public MelnevoCliJsonNotificationService(PrintWriter out) {
		// The base class receives a supplier of the memory implementation rather than an instance.
		super(AmnesiacNotificationMemory::new);
		this.out = Objects.requireNonNull(out);
	}

	@Override
	public boolean hasErrorsNotified() {
		// True after the first notification of any severity, including warnings and info.
		return notified;
	}

	public void reportNoMelnevoServerConfigured(ENotificationVisibility visibility, ENotificationSeverity severity,
			NoMelnevoServerConfiguredNotification noteamscaleServerConfigured) {
		// Several configuration problems share INVALID_CONFIGURATION_FILE with an empty subtype,
		// so a consumer can tell them apart only by the message text.
		notify(visibility, severity, ErrorType.INVALID_CONFIGURATION_FILE, "",
				"No Melnevo server configured for {0}",
				noteamscaleServerConfigured.getMappingRoot().toDisplayString());
	}

	public void reportNoMelnevoProjectConfigured(ENotificationVisibility visibility, ENotificationSeverity severity,
			NoMelnevoProjectConfiguredNotification notification) {
		notify(visibility, severity, ErrorType.INVALID_CONFIGURATION_FILE, "",
				"No Melnevo project configured for {0}", notification.getResource().toDisplayString());
	}

	public void reportPreCommitProblem(ENotificationVisibility visibility, ENotificationSeverity severity,
			PreCommitProblemNotification notification) {
		// This is the only report that passes a non-empty subtype. With the pattern "{0}", a
		// String message is inserted unchanged.
		notify(visibility, severity, ErrorType.PRE_COMMIT_ERROR, notification.getType(), "{0}",
				notification.getMessage());
	}

	public void reportServerUrlNotFound(ENotificationVisibility visibility, ENotificationSeverity severity,
			ServerUrlNotFoundNotification notification) {
		// Missing credentials and a disabled server use the same error type and differ only in the
		// message.
		notify(visibility, severity, ErrorType.NO_CREDENTIALS_FOUND_FOR_SERVER, "",
				"No credentials known for Melnevo Server <{0}>.",
				notification.getServerUrl());
	}

	public void reportServerDisabled(ENotificationVisibility visibility, ENotificationSeverity severity,
			ServerDisabledNotification notification) {
		notify(visibility, severity, ErrorType.NO_CREDENTIALS_FOUND_FOR_SERVER, "",
				"The Melnevo Server <{0}> is disabled.", notification.getServer());
	}

	public void reportConnectionFailure(ENotificationVisibility visibility, ENotificationSeverity severity,
			ConnectionFailureNotification notification) {
		notify(visibility, severity, ErrorType.CONNECTION_TO_MELNEVO_SERVER_FAILED, "",
				"Failed to connect with Melnevo server: {0}.", notification.getMessage());
	}

	public void reportRationaleRequired(ENotificationVisibility visibility, ENotificationSeverity severity,
			RationaleRequiredNotification notification) {
		notify(visibility, severity, ErrorType.RATIONALE_REQUIRED, "",
				"Melnevo server {0} requires a rationale to flag findings. Please retry and provide a rationale.",
				notification.getServerUrl());
	}

	public void reportApiNotSupported(ENotificationVisibility visibility, ENotificationSeverity severity,
			ApiNotSupportedNotification notification) {
		notify(visibility, severity, ErrorType.MELNEVO_SERVER_COMPATIBILITY, "",
				"Service call requires Melnevo server version {0} or higher: {1}",
				notification.getLowestSupportedServerVersion(), notification.getMessage());
	}

	public void reportHigherServerVersion(ENotificationVisibility visibility, ENotificationSeverity severity,
			HigherServerVersionNotification notification) {
		// Argument order maps to {0} plugin version, {1} server URL and {2} server version. The
		// literal text is split with + only to keep the source line length down.
		notify(visibility, severity, ErrorType.HIGHER_SERVER_VERSION, "",
				"The version of the Melnevo Integration extension ({0}) is lower than the version of your Melnevo server <{1}> ({2}). "
						+
						"This may lead to compatibility issues. If possible, please update the extension. More information can be found at <https://plugin-downloads.example/get-vscode>.",
				notification.getPluginVersion(), notification.getServerUrl(), notification.getServerVersion());
	}

	public void reportProjectNotFound(ENotificationVisibility visibility, ENotificationSeverity severity,
			ProjectNotFoundNotification notification) {
		// In MessageFormat, a doubled single quote prints one literal quote. Arguments are given
		// as server then project, but {1} appears first. For server "s" and project "p" the
		// message reads "Project 'p' not found on ... <s>."
		notify(visibility, severity, ErrorType.PROJECT_UNKNOWN_ON_SERVER, "",
				"Project ''{1}'' not found on Melnevo server <{0}>.",
				notification.getServerUrl(), notification.getProjectId());
	}

	public void reportMelnevoBranchNotFound(ENotificationVisibility visibility, ENotificationSeverity severity,
			MelnevoBranchNotFoundNotification notification) {
		// {0} is the server URL, {1} the branch and {2} the project, all supplied in that argument
		// order.
		notify(visibility, severity, ErrorType.BRANCH_UNKNOWN_ON_SERVER, "",
				"The branch ''{1}'' of the project ''{2}'' is not known to the Melnevo server <{0}>. Please publish your branch for Melnevo or check out a branch known to the Melnevo server.",
				notification.getServerUrl(), notification.getBranch(), notification.getProjectId());
	}

	public void reportResourceNotMelnevoEnabled(ENotificationVisibility visibility, ENotificationSeverity severity,
			ResourceNotMelnevoEnabledNotification notification) {
		notify(visibility, severity, ErrorType.NO_CONFIGURATION_FILE, "",
				"No .melnevo.toml configuration file found in the path hierarchy of ''{0}''.",
				notification.getResource().toDisplayString());
	}

	public void reportNoMappingFound(ENotificationVisibility visibility, ENotificationSeverity severity,
			NoMappingFoundNotification notification) {
		// The Path is passed as an Object, and MessageFormat inserts its toString form instead of
		// a display string.
		notify(visibility, severity, ErrorType.FILE_UNKNOWN_ON_SERVER, "",
				"Could not map the local path ''{0}'' to a resource on the Melnevo server.",
				notification.getResource().toPath());
	}

	public void reportTomlConfigInvalid(
			ENotificationVisibility visibility,
			ENotificationSeverity severity,
			TomlConfigInvalidNotification notification) {
		// The TOML file path and the validation message fill {0} and {1}. The path is quoted with
		// doubled single quotes.
		notify(visibility, severity, ErrorType.INVALID_CONFIGURATION_FILE, "",
				"The .melnevo.toml configuration in file ''{0}'' is invalid: {1}",
				notification.getTomlFileReference().toPath(), notification.getMessage());
	}

	public void reportFailedOpenUris(
			ENotificationVisibility visibility,
			ENotificationSeverity severity,
			FailedOpenUrisNotification notification) {
		notify(visibility, severity, ErrorType.COULD_NOT_OPEN_IN_BROWSER, "",
				"Failed to open the following URIs in your web browser: {0}", notification.getFailedUrisFormatted());
	}

	public void reportCheckDescriptionNotFound(ENotificationVisibility visibility, ENotificationSeverity severity,
			CheckDescriptionNotFoundNotification notification) {
		notify(visibility, severity, ErrorType.CHECK_DESCRIPTION_NOT_FOUND, "",
				"No check description found for type ID ''{0}''",
				notification.getCheckId());
	}

	public void reportSslCertificateProblem(ENotificationVisibility visibility, ENotificationSeverity severity,
			SslCertificateProblemNotification sslCertificateErrorNotification) {
		// The certificate message is wrapped in literal single quotes in the output.
		notify(visibility, severity, ErrorType.SSL_CERTIFICATE_WARNING, "", "SSL Certificate problem: ''{0}''",
				sslCertificateErrorNotification.getMessage());
	}

	public void reportResourceNotUnderVersionControl(ENotificationVisibility visibility,
			ENotificationSeverity severity,
			ResourceNotUnderVersionControlNotification notification) {
		// Unlike reportNoMappingFound, this uses the resource's display string rather than its
		// file path.
		notify(visibility, severity, ErrorType.NO_VCS, "", "Resource is not under version control: {0}",
				notification.getResource().toDisplayString());
	}

	public void reportResourceHasUnsupportedType(ENotificationVisibility visibility,
			ENotificationSeverity severity, UnsupportedTypeNotification notification) {
		notify(visibility, severity, ErrorType.UNSUPPORTED_FILE_TYPE, "",
				"''{0}'' has an unknown file type, which is not supported", notification.getResource().toDisplayString());
	}

	public void reportProxyConnectionFailure(ENotificationVisibility visibility, ENotificationSeverity severity,
			ProxyConnectionFailureNotification notification) {
		notify(visibility, severity, ErrorType.PROXY_CONNECTION_FAILURE, "", "Proxy Connection Failure: ''{0}''",
				notification.getMessage());
	}

	/**
	 * Prints a notification to the output writer.
	 */
	private void notify(ENotificationVisibility visibility, ENotificationSeverity severity,
			ErrorType errorType, String errorSubtype, String pattern, Object... arguments) {
		// The flag is set only after the line is printed. If building the JSON throws, the
		// AssertionError propagates and the flag stays unchanged.
		out.println(buildNotificationForVsCode(visibility, severity, errorType, errorSubtype, pattern, arguments));
		notified = true;
	}

	/**
	 * Just a DTO object used for serializing the notification.
	 */
	private record NotificationSerializationObject(@JsonProperty String type,
			@JsonProperty String subtype,
			@JsonProperty String message,
			@JsonProperty String visibility,
			@JsonProperty String severity) {

		@Override
		@JsonProperty
		public String type() {
			return type;
		}

		@Override
		@JsonProperty
		public String subtype() {
			return subtype;
		}

		@Override
		@JsonProperty
		public String message() {
			return message;
		}

		@Override
		@JsonProperty
		public String visibility() {
			return visibility;
		}

		@Override
		@JsonProperty
		public String severity() {
			return severity;
		}
	}

	/**
	 * Builds a json notification based on the passed arguments and notification. And removes any newline that may be
	 * present in the message, so that each notification is printed on a single line.
	 */
	private static CharSequence buildNotificationForVsCode(ENotificationVisibility visibility,
			ENotificationSeverity severity,
			ErrorType errorType, String errorSubtype, String pattern, Object[] arguments) {
		try {
			// The order is: format the message, serialize the record, then replace each "\n" in
			// the serialized text with a space and drop each "\r". For example "x\r\ny" becomes "x
			// y", which keeps each notification on a single output line.
			return JsonUtils
					.serialize(new NotificationSerializationObject(errorType.name(), errorSubtype,
							MessageFormat
									.format(pattern, arguments), visibility.name(), severity.name())).replace("\n", " ")
					.replace("\r", "");
		} catch (IOException e) {
			// Serializing this record of plain strings is treated as something that cannot fail.
			// Any IOException is rethrown as an unchecked AssertionError, so notify callers need
			// no checked exception handling.
			throw new AssertionError(e);
		}
	}
}
