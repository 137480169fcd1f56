/*
 * Renders captured notifications as one Markdown text block for an MCP reply.
 * getNotificationsContent sorts the captured entries and hands each notification, with its
 * severity and visibility, to a NotificationFormatter through the notification's accept method.
 * The notification then calls back the matching report method, which appends one bullet line to
 * the shared StringBuilder. Every report method goes through appendNotification, so the lines
 * share one shape. The builder is read only after the whole stream has been consumed.
 */
package com.melnevo.ide.cli.notification.mcp;

import com.melnevo.ide.cli.notification.services.ICapturingNotificationService;
import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.impl.ApiNotSupportedNotification;
import com.melnevo.ide.commons.notification.impl.CheckDescriptionNotFoundNotification;
import com.melnevo.ide.commons.notification.impl.ConnectionFailureNotification;
import com.melnevo.ide.commons.notification.services.ENotificationVisibility;
import com.melnevo.ide.commons.notification.impl.FailedOpenUrisNotification;
import com.melnevo.ide.commons.notification.impl.FindingFlaggingFailedNotification;
import com.melnevo.ide.commons.notification.impl.HigherServerVersionNotification;
import com.melnevo.ide.commons.notification.impl.HttpDowngradeNotification;
import com.melnevo.ide.commons.notification.impl.INotificationVisitor;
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
import com.melnevo.ide.commons.notification.services.impl.NotificationServiceBase;
import com.melnevo.ide.commons.notification.services.impl.SapIntegrationNotificationsUnsupported;

import io.modelcontextprotocol.spec.McpSchema;

import java.net.URI;
import java.text.MessageFormat;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

public class NotificationContents {

	/**
	 * Builds a single TextContent with all notifications encoded, or Optional.empty() if there are no notifications.
	 */
	public static Optional<McpSchema.TextContent> getNotificationsContent(
			List<ICapturingNotificationService.CapturedNotification> capturedNotifications) {
		// An empty list yields no content at all, not a heading with no entries, so callers can
		// leave the block out entirely.
		if (capturedNotifications.isEmpty()) {
			return Optional.empty();
		}

		// The heading is written before any entry. The formatter appends to this same builder
		// instance.
		StringBuilder content = new StringBuilder("## Notifications\n\n");

		// One formatter serves all entries, so their lines accumulate in sorted order in the same
		// buffer.
		NotificationFormatter formatter = new NotificationFormatter(content);
		// The combined comparator is reversed as a whole, so both keys sort in descending order:
		// higher visibility first, and higher severity first within equal visibility. Enums
		// compare by declaration order, so higher means declared later. For example, an entry with
		// visibility V2 and severity S1 prints before one with V1 and S2 when V2 is declared after
		// V1, even though its severity is lower. Stream sorting is stable, so entries equal in
		// both keys keep their capture order.
		capturedNotifications.stream()
				.sorted(Comparator.comparing(ICapturingNotificationService.CapturedNotification::visibility)
						.thenComparing(ICapturingNotificationService.CapturedNotification::severity)
						.reversed())
				.forEach(capturedNotification -> capturedNotification.notification().accept(formatter,
						capturedNotification.severity(), capturedNotification.visibility()));
		// The returned text is the heading followed by the lines appended through the visitor
		// callbacks, in sorted order.
		return Optional.of(new McpSchema.TextContent(content.toString()));
	}

	/**
	 * A visitor that turns each notification type into a sentence. The record's only state is the
	 * builder it was created with, so every call appends to the caller's buffer. Every method
	 * receives the visibility, but it never appears in the text; it only affects the ordering in
	 * getNotificationsContent.
	 */
	private record NotificationFormatter(StringBuilder output)
			implements INotificationVisitor, SapIntegrationNotificationsUnsupported {

		/**
		 * Produces one line of the form "- **[severity]** message", with the severity written in
		 * its string form. The pattern goes through MessageFormat, so {n} selects argument n
		 * wherever it appears and a pair of single quotes prints one literal quote. A lone quote
		 * would start quoted text that is not substituted. Null arguments print as "null", and
		 * Number arguments get locale-dependent formatting.
		 */
		private void appendNotification(ENotificationSeverity severity, String pattern,
				Object... arguments) {
			output.append("- **[")
					.append(severity)
					.append("]** ")
					.append(MessageFormat.format(pattern, arguments))
					.append("\n");
		}

		@Override
		public void reportNoMelnevoServerConfigured(ENotificationVisibility visibility,
				ENotificationSeverity severity, NoMelnevoServerConfiguredNotification notification) {
			appendNotification(severity, "No Melnevo server configured for {0}", notification.getMappingRoot());
		}

		@Override
		public void reportNoMelnevoProjectConfigured(ENotificationVisibility visibility,
				ENotificationSeverity severity, NoMelnevoProjectConfiguredNotification notification) {
			appendNotification(severity, "No Melnevo project configured for {0}", notification.getResource());
		}

		@Override
		public void reportPreCommitProblem(ENotificationVisibility visibility, ENotificationSeverity severity,
				PreCommitProblemNotification notification) {
			// The message is passed as an argument rather than used as the pattern, so any quotes
			// or braces inside it are printed as they are and not read by MessageFormat.
			appendNotification(severity, "{0}", notification.getMessage());
		}

		@Override
		public void reportServerUrlNotFound(ENotificationVisibility visibility, ENotificationSeverity severity,
				ServerUrlNotFoundNotification notification) {
			// The Optional is unwrapped to null to choose between two texts. Without an
			// alternative URL, only the first sentence is written. With one, that URL fills {1}
			// and the line also points to a possible mismatch with `.melnevo.toml`.
			URI alternativeServerUrl = notification.getAlternativeServerUrl().orElse(null);
			if (alternativeServerUrl == null) {
				appendNotification(severity, "No credentials known for Melnevo server <{0}>.",
						notification.getServerUrl());
				// Returning here keeps the longer variant from being appended as a second line.
				return;
			}
			appendNotification(severity, "No credentials known for Melnevo server <{0}>."
					+ " However, there are credentials known for server <{1}>."
					+ " A configuration mismatch perhaps between `.melnevo.toml` and configured credentials.",
					notification.getServerUrl(), alternativeServerUrl);
		}

		@Override
		public void reportServerDisabled(ENotificationVisibility visibility, ENotificationSeverity severity,
				ServerDisabledNotification notification) {
			appendNotification(severity, "The Melnevo server <{0}> is disabled.", notification.getServer());
		}

		@Override
		public void reportConnectionFailure(ENotificationVisibility visibility, ENotificationSeverity severity,
				ConnectionFailureNotification notification) {
			appendNotification(severity, "Failed to connect with Melnevo server: {0}.", notification.getMessage());
		}

		@Override
		public void reportHttpDowngrade(ENotificationVisibility visibility, ENotificationSeverity severity,
				HttpDowngradeNotification notification) {
			// {0} is the secure URL the connection was made to and {1} is the insecure redirect
			// target, matching the argument order.
			appendNotification(severity, "Cannot connect to Melnevo server <{0}>, as a redirect to <{1}>"
							+ " would send credentials over an unencrypted connection.", notification.getSecureServerUrl(),
					notification.getInsecureServerUrl());
		}

		@Override
		public void reportRationaleRequired(ENotificationVisibility visibility, ENotificationSeverity severity,
				RationaleRequiredNotification notification) {
			appendNotification(severity, "Melnevo server {0} requires a rationale to flag findings."
					+ " Please retry and provide a rationale.", notification.getServerUrl());
		}

		@Override
		public void reportFindingFlaggingFailed(ENotificationVisibility visibility, ENotificationSeverity severity,
				FindingFlaggingFailedNotification notification) {
			appendNotification(severity, "Melnevo server {0} could not flag finding {1}."
					+ " Check Melnevo service logs.", notification.getServerUrl(),
					notification.getFindingId());
		}

		@Override
		public void reportApiNotSupported(ENotificationVisibility visibility, ENotificationSeverity severity,
				ApiNotSupportedNotification notification) {
			appendNotification(severity, "Service call requires Melnevo server version {0} or higher: {1}",
					notification.getLowestSupportedServerVersion(), notification.getMessage());
		}

		@Override
		public void reportHigherServerVersion(ENotificationVisibility visibility, ENotificationSeverity severity,
				HigherServerVersionNotification notification) {
			// The four placeholders map to plugin version, server URL, server version and the
			// download URL constant from NotificationServiceBase. Only the last is not taken from
			// the notification.
			appendNotification(severity,
					"The version of melnevo-dev ({0}) is lower than the version of your Melnevo server <{1}> ({2})."
							+ " This may lead to compatibility issues. If possible, please update melnevo-dev."
							+ " More information can be found at <{3}>.",
					notification.getPluginVersion(), notification.getServerUrl(),
					notification.getServerVersion(), NotificationServiceBase.CLI_DOWNLOAD_URL);
		}

		@Override
		public void reportProjectNotFound(ENotificationVisibility visibility, ENotificationSeverity severity,
				ProjectNotFoundNotification notification) {
			// The placeholders are numbered out of text order: the project ID is argument 1 but
			// appears first. For server "srv" and project "p1", the line reads: Project 'p1' not
			// found on Melnevo server <srv>. The doubled quotes print as single quotes.
			appendNotification(severity, "Project ''{1}'' not found on Melnevo server <{0}>.",
					notification.getServerUrl(), notification.getProjectId());
		}

		@Override
		public void reportMelnevoBranchNotFound(ENotificationVisibility visibility, ENotificationSeverity severity,
				MelnevoBranchNotFoundNotification notification) {
			// Arguments are passed as server, branch, project, while the text refers to them
			// through indices 1, 2 and 0, naming branch first, then project, then server.
			appendNotification(severity, "The branch ''{1}'' of the project ''{2}'' is not known to" +
					" the Melnevo server <{0}>." +
					"Please publish your branch for Melnevo or check out a branch known to the Melnevo server.",
					notification.getServerUrl(), notification.getBranch(), notification.getProjectId());
		}

		@Override
		public void reportResourceNotMelnevoEnabled(ENotificationVisibility visibility,
				ENotificationSeverity severity, ResourceNotMelnevoEnabledNotification notification) {
			appendNotification(severity,
					"No .melnevo.toml configuration file found in the path hierarchy of ''{0}''.",
	notification.getResource().toDisplayString());
		}

		@Override
		public void reportNoMappingFound(ENotificationVisibility visibility, ENotificationSeverity severity,
				NoMappingFoundNotification notification) {
			// Here the argument is the object returned by toPath, which MessageFormat renders
			// through its toString.
			appendNotification(severity, "Could not map the local path ''{0}'' to a resource on the Melnevo server.",
	notification.getResource().toPath());
		}

		@Override
		public void reportTomlConfigInvalid(ENotificationVisibility visibility, ENotificationSeverity severity,
				TomlConfigInvalidNotification notification) {
			// The file path fills {0} and the message text is inserted verbatim as {1}.
			appendNotification(severity, "The .melnevo.toml configuration in file ''{0}'' is invalid: {1}",
					notification.getTomlFileReference().toPath(), notification.getMessage());
		}

		@Override
		public void reportFailedOpenUris(ENotificationVisibility visibility, ENotificationSeverity severity,
				FailedOpenUrisNotification notification) {
			// The notification supplies the URI list already joined into a single string.
			appendNotification(severity, "Failed to open the following URIs in your web browser: {0}",
					notification.getFailedUrisFormatted());
		}

		@Override
		public void reportCheckDescriptionNotFound(ENotificationVisibility visibility, ENotificationSeverity severity,
				CheckDescriptionNotFoundNotification notification) {
			appendNotification(severity, "No check description found for type ID ''{0}''", notification.getCheckId());
		}

		@Override
		public void reportSslCertificateProblem(ENotificationVisibility visibility, ENotificationSeverity severity,
				SslCertificateProblemNotification notification) {
			appendNotification(severity, "SSL Certificate problem: ''{0}''", notification.getMessage());
		}

		@Override
		public void reportResourceNotUnderVersionControl(ENotificationVisibility visibility,
				ENotificationSeverity severity, ResourceNotUnderVersionControlNotification notification) {
			appendNotification(severity, "Resource is not under version control: {0}",
	notification.getResource().toDisplayString());
		}

		@Override
		public void reportUnexpectedResourceType(ENotificationVisibility visibility, ENotificationSeverity severity,
				UnexpectedResourceTypeNotification notification) {
			// The local directory's display string fills {0}. The remote reference supplies the
			// other three: code path for {1}, project for {2} and server URL for {3}.
			appendNotification(severity,
					"The local directory {0} got mapped to resource {1} in project {2} on the Melnevo server <{3}>, but does not correspond to a directory there.",
					notification.getResource().toDisplayString(), notification.getRemoteReference().getCodePath(),
					notification.getRemoteReference().getMelnevoProject(),
					notification.getRemoteReference().getServerUrl());
		}

		@Override
		public void reportResourceHasUnsupportedType(ENotificationVisibility visibility,
				ENotificationSeverity severity, UnsupportedTypeNotification notification) {
			appendNotification(severity, "File has an unknown file type, which is not supported: ''{0}''",
	notification.getResource().toDisplayString());
		}

		@Override
		public void reportProxyConnectionFailure(ENotificationVisibility visibility, ENotificationSeverity severity,
				ProxyConnectionFailureNotification notification) {
			appendNotification(severity, "Proxy Connection Failure: ''{0}''", notification.getMessage());
		}
	}
}
