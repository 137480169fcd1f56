/*
 * Turns the notifications captured during a command into one Markdown text block for an MCP
 * response. The static entry point sorts the captures and passes each one, via its accept method,
 * to a private visitor record together with the captured severity and visibility. The visitor
 * chooses a MessageFormat pattern for each notification kind, fills it from that notification's
 * getters and appends one list line to a StringBuilder. The same builder starts with the heading
 * and is shared by the whole call, so lines appear in sorted order. The text is read only once all
 * captures have been visited.
 */
package com.melnevo.ide.cli.notification.mcp;

import com.melnevo.ide.cli.notification.services.ICapturingNotificationService;
import com.melnevo.ide.cli.notification.services.MelnevoCliNotificationService;
import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.impl.ApiNotSupportedNotification;
import com.melnevo.ide.commons.notification.impl.CheckDescriptionNotFoundNotification;
import com.melnevo.ide.commons.notification.impl.ConnectionFailureNotification;
import com.melnevo.ide.commons.notification.impl.CredentialHelperFailureNotification;
import com.melnevo.ide.commons.notification.services.ENotificationVisibility;
import com.melnevo.ide.commons.notification.impl.FailedOpenUrisNotification;
import com.melnevo.ide.commons.notification.impl.FindingFlaggingFailedNotification;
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
import com.melnevo.ide.commons.notification.services.impl.SapIntegrationNotificationsUnsupported;

import io.modelcontextprotocol.spec.McpSchema;

import java.net.URI;
import java.text.MessageFormat;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

/**
 * Handles notifications in context of melnevo-mcp.
 */
public class NotificationContents {

	/**
	 * Formats the captured notifications as a Markdown list, ordered by descending visibility and severity.
	 * Returns an empty optional if there are no notifications.
	 */
	public static Optional<McpSchema.TextContent> getNotificationsContent(
			List<ICapturingNotificationService.CapturedNotification> capturedNotifications) {
		// With no notifications, callers get no content block at all.
		if (capturedNotifications.isEmpty()) {
			return Optional.empty();
		}

		// The blank line after the heading lets the following list render as Markdown.
		StringBuilder content = new StringBuilder("## Notifications\n\n");
		// The formatter writes into the same builder that already holds the heading, so every list
		// line lands after it. A new formatter per call keeps the output of separate calls apart.
		NotificationFormatter formatter = new NotificationFormatter(content);

		// reversed() applies to the whole comparator chain. This gives descending visibility, then
		// descending severity on ties, both by enum declaration order. The sort is stable, so
		// entries that compare equal keep their input order.
		capturedNotifications
				.stream().sorted(Comparator//
			.comparing(ICapturingNotificationService.CapturedNotification::visibility)//
			.thenComparing(ICapturingNotificationService.CapturedNotification::severity).reversed())//
				.forEach(capturedNotification -> capturedNotification.notification()
						.accept(formatter, capturedNotification.severity(), capturedNotification.visibility()));

		// forEach is a terminal operation that runs to the end before this line. The builder
		// therefore already holds the heading and one line for each visited capture. For example,
		// two captures with equal visibility, one with a later-declared severity, give that one's
		// line first.
		return Optional.of(McpSchema.TextContent.builder(content.toString()).build());
	}

	/**
	 * All report methods append one Markdown list line to the shared builder.
	 */
	private record NotificationFormatter(StringBuilder output) implements INotificationVisitor, SapIntegrationNotificationsUnsupported {

		/**
		 * The pattern goes through MessageFormat. A single quote starts quoted text there, so a
		 * literal apostrophe must be written as two quotes, as in ''{0}''. Braces in the pattern
		 * are read as placeholders.
		 */
		private void appendNotification(ENotificationSeverity severity, String pattern, Object... arguments) {
			// A line looks like "- **[severity]** text", where severity is the enum's string form.
			output.append("- **[").append(severity).append("]** ").append(MessageFormat.format(pattern, arguments))
					.append("\n");
		}

		@Override
		public void reportNoMelnevoServerConfigured(ENotificationVisibility visibility,
				ENotificationSeverity severity, NoMelnevoServerConfiguredNotification notification) {
			// The mapping root is inserted through its string form. Since the pattern has no
			// quotes, it needs no doubled apostrophes.
			appendNotification(severity, "No Melnevo server configured for {0}", notification.getMappingRoot());
		}

		@Override
		public void reportNoMelnevoProjectConfigured(ENotificationVisibility visibility,
				ENotificationSeverity severity, NoMelnevoProjectConfiguredNotification notification) {
			// Unlike the server variant above, this one reports the resource rather than a mapping
			// root.
			appendNotification(severity, "No Melnevo project configured for {0}", notification.getResource());
		}

		@Override
		public void reportPreCommitProblem(ENotificationVisibility visibility, ENotificationSeverity severity,
				PreCommitProblemNotification notification) {
			// Passing the message as the {0} argument keeps its quotes and braces literal.
			appendNotification(severity, "{0}", notification.getMessage());
		}

		@Override
		public void reportServerUrlNotFound(ENotificationVisibility visibility, ENotificationSeverity severity, ServerUrlNotFoundNotification notification) {
			// Without an alternative server, the shorter message without the mismatch hint is
			// shown.
			URI alternativeServerUrl = notification.getAlternativeServerUrl().orElse(null);
			// The Optional is unwrapped to null here, so the branch below decides between the
			// one-URL and the two-URL pattern.
			if (alternativeServerUrl == null) {
				// In Markdown, angle brackets around an absolute URL make it render as a clickable
				// link.
				appendNotification(severity, "No credentials known for Melnevo server <{0}>.",
						notification.getServerUrl());
			} else {
				// {0} is the configured server and {1} the server that has credentials. The
				// backticks render the file name as inline code and need no escaping in
				// MessageFormat.
				appendNotification(severity, "No credentials known for Melnevo server <{0}>. However, there are credentials known for server <{1}>. A configuration mismatch perhaps between `.melnevo.toml` and configured credentials.",
						notification.getServerUrl(), alternativeServerUrl);
			}
		}

		@Override
		public void reportServerDisabled(ENotificationVisibility visibility, ENotificationSeverity severity,
				ServerDisabledNotification notification) {
			// Only the server is shown. The severity prefix from appendNotification is the only
			// other detail in the line.
			appendNotification(severity, "The Melnevo server <{0}> is disabled.",
					notification.getServer());
		}

		@Override
		public void reportConnectionFailure(ENotificationVisibility visibility, ENotificationSeverity severity,
				ConnectionFailureNotification notification) {
			// The message is appended straight after the colon and ends with a period. Unlike the
			// SSL and proxy variants, it is not wrapped in quotes.
			appendNotification(severity, "Failed to connect with Melnevo server: {0}.", notification.getMessage());
		}

		@Override
		public void reportHttpDowngrade(ENotificationVisibility visibility, ENotificationSeverity severity, HttpDowngradeNotification notification) {
			// {0} is the secure URL being contacted and {1} the insecure redirect target. Swapping
			// the two getters would reverse the meaning of the text.
			appendNotification(severity, "Cannot connect to Melnevo server <{0}>, as a redirect to <{1}> would send credentials over an unencrypted connection.", notification.getSecureServerUrl(), notification.getInsecureServerUrl());
		}

		/**
		 * The text comes from the CLI service's static formatter. The credential helper failure
		 * therefore reads the same here as in that formatter's output.
		 */
		@Override
		public void reportCredentialHelperFailure(ENotificationVisibility visibility, ENotificationSeverity severity, CredentialHelperFailureNotification notification) {
			// Passing the text as the {0} argument keeps its quotes and braces literal.
			appendNotification(severity, "{0}", MelnevoCliNotificationService.formatCredentialHelperFailure(notification));
		}

		@Override
		public void reportRationaleRequired(ENotificationVisibility visibility, ENotificationSeverity severity, RationaleRequiredNotification notification) {
			// Here the URL has no angle brackets around it, so it shows as plain text rather than
			// as a Markdown link.
			appendNotification(severity, "Melnevo server {0} requires a rationale to flag findings. Please retry and provide a rationale.", notification.getServerUrl());
		}

		@Override
		public void reportFindingFlaggingFailed(ENotificationVisibility visibility, ENotificationSeverity severity, FindingFlaggingFailedNotification notification) {
			// If getFindingId returns a Number, MessageFormat formats it with locale grouping. In
			// an English locale, 12345 would then show as 12,345.
			appendNotification(severity, "Melnevo server {0} could not flag finding {1}. Check Melnevo service logs.", notification.getServerUrl(), notification.getFindingId());
		}

		@Override
		public void reportApiNotSupported(ENotificationVisibility visibility, ENotificationSeverity severity, ApiNotSupportedNotification notification) {
			// {0} is the lowest supported server version and {1} the service's message. A numeric
			// version would also get locale formatting from MessageFormat.
			appendNotification(severity, "Service call requires Melnevo server version {0} or higher: {1}",
					notification.getLowestSupportedServerVersion(), notification.getMessage());
		}

		/**
		 * The doubled quotes produce single quotes in the output, so the project appears as 'id'.
		 */
		@Override
		public void reportProjectNotFound(ENotificationVisibility visibility, ENotificationSeverity severity, ProjectNotFoundNotification notification) {
			// {0} is the server URL and {1} the project, so the arguments follow a different order
			// than in the text.
			appendNotification(severity, "Project ''{1}'' not found on Melnevo server <{0}>.",
					notification.getServerUrl(), notification.getProjectId());
		}

		/**
		 * Both the branch and the project are wrapped in single quotes through doubled
		 * apostrophes. The server URL keeps its angle brackets.
		 */
		@Override
		public void reportMelnevoBranchNotFound(ENotificationVisibility visibility, ENotificationSeverity severity, MelnevoBranchNotFoundNotification notification) {
			// Index mapping: {0} server URL, {1} branch, {2} project.
			appendNotification(severity, "The branch ''{1}'' of the project ''{2}'' is not known to the Melnevo server <{0}>."
					+ "Please publish your branch for Melnevo or check out a branch known to the Melnevo server.", notification.getServerUrl(),
					notification.getBranch(), notification.getProjectId());
		}

		@Override
		public void reportResourceNotMelnevoEnabled(ENotificationVisibility visibility,
				ENotificationSeverity severity, ResourceNotMelnevoEnabledNotification notification) {
			// toDisplayString supplies the resource text, shown in single quotes. The pattern's
			// braces hold only the placeholder, so the literal file name needs no escaping.
			appendNotification(severity, "No .melnevo.toml configuration file found in the path hierarchy of ''{0}''.",
					notification.getResource().toDisplayString());
		}

		@Override
		public void reportNoMappingFound(ENotificationVisibility visibility, ENotificationSeverity severity,
				NoMappingFoundNotification notification) {
			// This method uses the resource's path (toPath) where most others use toDisplayString.
			// The quotes around it come from the doubled apostrophes.
			appendNotification(severity, "Could not map the local path ''{0}'' to a resource on the Melnevo server.", notification.getResource().toPath());
		}

		@Override
		public void reportTomlConfigInvalid(ENotificationVisibility visibility, ENotificationSeverity severity,
				TomlConfigInvalidNotification notification) {
			// {0} is the path of the TOML file reference and {1} the validation message, which is
			// added unquoted after the colon.
			appendNotification(severity, "The .melnevo.toml configuration in file ''{0}'' is invalid: {1}",
					notification.getTomlFileReference().toPath(), notification.getMessage());
		}

		@Override
		public void reportFailedOpenUris(ENotificationVisibility visibility, ENotificationSeverity severity, FailedOpenUrisNotification notification) {
			// Passing the formatted URIs as the {0} argument keeps their quotes and braces literal.
			appendNotification(severity, "Failed to open the following URIs in your web browser: {0}", notification.getFailedUrisFormatted());
		}

		/**
		 * Only the check ID is reported. It is wrapped in single quotes with no closing period.
		 */
		@Override
		public void reportCheckDescriptionNotFound(ENotificationVisibility visibility, ENotificationSeverity severity,
				CheckDescriptionNotFoundNotification notification) {
			appendNotification(severity, "No check description found for type ID ''{0}''", notification.getCheckId());
		}

		@Override
		public void reportSslCertificateProblem(ENotificationVisibility visibility, ENotificationSeverity severity,
				SslCertificateProblemNotification notification) {
			// The message is wrapped in single quotes through doubled apostrophes. Any quotes or
			// braces inside it stay literal because it is an argument, not part of the pattern.
			appendNotification(severity, "SSL Certificate problem: ''{0}''", notification.getMessage());
		}

		@Override
		public void reportResourceNotUnderVersionControl(ENotificationVisibility visibility,
				ENotificationSeverity severity, ResourceNotUnderVersionControlNotification notification) {
			// The display string is appended unquoted after the colon. Its text is an argument, so
			// any quotes or braces in it are printed as they are.
			appendNotification(severity, "Resource is not under version control: {0}",
					notification.getResource().toDisplayString());
		}

		/**
		 * All three remote values come from the same remote reference object. Only {3} gets angle
		 * brackets for Markdown link rendering.
		 */
		@Override
		public void reportUnexpectedResourceType(ENotificationVisibility visibility, ENotificationSeverity severity,
				UnexpectedResourceTypeNotification notification) {
			// Index mapping: {0} local directory, {1} remote code path, {2} project, {3} server
			// URL.
			appendNotification(severity,
					"The local directory {0} got mapped to resource {1} in project {2} on the Melnevo server <{3}>, but does not correspond to a directory there.",
					notification.getResource().toDisplayString(), notification.getRemoteReference().getCodePath(),
					notification.getRemoteReference().getMelnevoProject(),
					notification.getRemoteReference().getServerUrl());
		}

		@Override
		public void reportResourceHasUnsupportedType(ENotificationVisibility visibility,
				ENotificationSeverity severity, UnsupportedTypeNotification notification) {
			// The resource is shown by its display string inside single quotes, like the other
			// single-resource messages above.
			appendNotification(severity, "File has an unknown file type, which is not supported: ''{0}''",
					notification.getResource().toDisplayString());
		}

		@Override
		public void reportProxyConnectionFailure(ENotificationVisibility visibility, ENotificationSeverity severity, ProxyConnectionFailureNotification notification) {
			// As with the SSL case, the message is an argument wrapped in single quotes. Its
			// content is never interpreted as MessageFormat syntax.
			appendNotification(severity, "Proxy Connection Failure: ''{0}''", notification.getMessage());
		}
	}
}
