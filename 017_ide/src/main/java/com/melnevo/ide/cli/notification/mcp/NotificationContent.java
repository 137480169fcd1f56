/*
 * Turns the notifications captured during a CLI run into one Markdown text block for an MCP tool
 * result. Entries are sorted by visibility and then severity, both descending. Each entry is then
 * dispatched to the visitor method for its type, which appends one bullet line holding the
 * severity and a message built with MessageFormat. The Optional is empty when nothing was
 * captured, so callers can leave the block out entirely.
 */
package com.melnevo.ide.cli.notification.mcp;

import com.melnevo.ide.cli.notification.services.ICapturingNotificationService;
import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.impl.ApiNotSupportedNotification;
import com.melnevo.ide.commons.notification.impl.CheckDescriptionNotFoundNotification;
import com.melnevo.ide.commons.notification.impl.ConnectionFailureNotification;
import com.melnevo.ide.commons.notification.services.ENotificationVisibility;
import com.melnevo.ide.commons.notification.impl.FailedOpenUrisNotification;
import com.melnevo.ide.commons.notification.impl.HigherServerVersionNotification;
import com.melnevo.ide.commons.notification.impl.INotificationVisitor;
import com.melnevo.ide.commons.notification.impl.NoMappingFoundNotification;
import com.melnevo.ide.commons.notification.impl.NoMelnevoProjectConfiguredNotification;
import com.melnevo.ide.commons.notification.impl.NoMelnevoServerConfiguredNotification;
import com.melnevo.ide.commons.notification.impl.PreCommitProblemNotification;
import com.melnevo.ide.commons.notification.impl.ProjectNotFoundNotification;
import com.melnevo.ide.commons.notification.impl.ProxyConnectionFailureNotification;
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

import java.text.MessageFormat;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

public class NotificationContent {

	/**
	 * The result is a "## Notifications" heading followed by one bullet per notification; sorting
	 * happens on a stream, so the caller's list is not reordered.
	 */
	public static Optional<McpSchema.TextContent> getNotificationsBlock(
			List<ICapturingNotificationService.CapturedNotification> capturedNotifications) {
		// An empty list yields no block at all rather than a heading with no entries under it.
		if (capturedNotifications.isEmpty()) {
			return Optional.empty();
		}

		// The formatter appends into this same builder during the visit, so the text is read only
		// after forEach has visited every notification.
		StringBuilder notificationsBlock = new StringBuilder("## Notifications\n\n");
		NotificationFormatter formatter = new NotificationFormatter(notificationsBlock);

		// reversed() applies to the combined comparator, so both keys run in descending enum
		// order. Later-declared visibilities come first, and within one visibility later-declared
		// severities come first. The sort is stable, so entries that compare equal keep their
		// capture order.
		capturedNotifications.stream().sorted(
				Comparator.comparing(ICapturingNotificationService.CapturedNotification::visibility)
						.thenComparing(ICapturingNotificationService.CapturedNotification::severity).reversed())
				.forEach(notification -> notification.notification()
						.accept(formatter, notification.severity(), notification.visibility()));

		return Optional.of(new McpSchema.TextContent(notificationsBlock.toString()));
	}

	/**
	 * The visitor writes into the shared builder. The report methods below take a visibility
	 * argument but never use it, because within this file visibility only drives the sorting
	 * above.
	 */
	private record NotificationFormatter(StringBuilder output) implements INotificationVisitor, SapIntegrationNotificationsUnsupported {

		/**
		 * Builds one bullet. For example, severity S with pattern "Project ''{1}'' not found on
		 * Melnevo server <{0}>." and arguments (url, id) becomes "- **[S]** Project 'id' not found
		 * on Melnevo server <url>.". A doubled quote prints a single quote, while a lone quote
		 * would begin a quoted literal and stop placeholders from being replaced.
		 */
		private void appendNotification(ENotificationSeverity severity, String pattern, Object... arguments) {
				output.append("- **[").append(severity).append("]** ").append(MessageFormat.format(pattern, arguments))
						.append("\n");
		}

		@Override
		public void reportNoMelnevoServerConfigured(
				ENotificationVisibility visibility, ENotificationSeverity severity,
				NoMelnevoServerConfiguredNotification notification) {
			appendNotification(severity, "No Melnevo server configured for {0}", notification.getMappingRoot());
		}

		@Override
		public void reportNoMelnevoProjectConfigured(
				ENotificationVisibility visibility, ENotificationSeverity severity,
				NoMelnevoProjectConfiguredNotification notification) {
			appendNotification(severity, "No Melnevo project configured for {0}", notification.getResource());
		}

		@Override
		public void reportPreCommitProblem(
				ENotificationVisibility visibility, ENotificationSeverity severity,
				PreCommitProblemNotification notification) {
			// The message is passed as an argument rather than used as the pattern, so any braces
			// or apostrophes in it are printed literally instead of being parsed by MessageFormat.
			appendNotification(severity, "{0}", notification.getMessage());
		}

		@Override
		public void reportServerUrlNotFound(
				ENotificationVisibility visibility, ENotificationSeverity severity, ServerUrlNotFoundNotification notification) {
			// The angle brackets are plain text to MessageFormat and make the URL a Markdown
			// autolink in the rendered block.
			appendNotification(severity, "No credentials known for Melnevo Server <{0}>.", notification.getServerUrl());
		}

		@Override
		public void reportServerDisabled(
				ENotificationVisibility visibility, ENotificationSeverity severity, ServerDisabledNotification notification) {
			appendNotification(severity, "The Melnevo Server <{0}> is disabled.", notification.getServer());
		}

		@Override
		public void reportConnectionFailure(
				ENotificationVisibility visibility, ENotificationSeverity severity,
				ConnectionFailureNotification notification) {
			appendNotification(severity, "Failed to connect with Melnevo server: {0}.", notification.getMessage());
		}

		@Override
		public void reportApiNotSupported(
				ENotificationVisibility visibility, ENotificationSeverity severity, ApiNotSupportedNotification notification) {
			// The version placeholder {0} is the lowest server version that supports the call, and
			// {1} is the failure message.
			appendNotification(severity, "Service call requires Melnevo server version {0} or higher: {1}",
					notification.getLowestSupportedServerVersion(), notification.getMessage());
		}

		@Override
		public void reportHigherServerVersion(
				ENotificationVisibility visibility, ENotificationSeverity severity,
				HigherServerVersionNotification notification) {
			// The pattern is split across concatenated literals. {0} is the plugin version, {1}
			// the server URL and {2} the server version.
			appendNotification(severity,
					"The version of melnevo-dev ({0}) is lower than the version of your Melnevo server <{1}> ({2}). This may lead to compatibility issues."
							+
							" If possible, please update melnevo-dev. More information can be found at <https://downloads"
							+ ".example/get-other-ide>.",
					notification.getPluginVersion(), notification.getServerUrl(), notification.getServerVersion());
		}

		@Override
		public void reportProjectNotFound(ENotificationVisibility visibility,
										  ENotificationSeverity severity, ProjectNotFoundNotification notification) {
			// Placeholders follow argument position, not their order in the text. So {1} receives
			// the project ID and {0} the server URL, even though the project is mentioned first.
			appendNotification(severity, "Project ''{1}'' not found on Melnevo server <{0}>.",
					notification.getServerUrl(),
					notification.getProjectId());
		}

		@Override
		public void reportMelnevoBranchNotFound(
				ENotificationVisibility visibility, ENotificationSeverity severity,
				MelnevoBranchNotFoundNotification notification) {
			// The same numbering rule applies here: {0} is the server URL, {1} the branch and {2}
			// the project ID.
			appendNotification(severity,
					"The branch ''{1}'' of the project ''{2}'' is not known to the Melnevo server <{0}>." +
							"Please publish your branch for Melnevo or check out a branch known to the Melnevo server.",
					notification.getServerUrl(),
					notification.getBranch(), notification.getProjectId());
		}

		@Override
		public void reportResourceNotMelnevoEnabled(ENotificationVisibility visibility, ENotificationSeverity severity,
													  ResourceNotMelnevoEnabledNotification notification) {
			// The resource is rendered with toDisplayString, while the no-mapping and TOML
			// messages below print a path from toPath.
			appendNotification(severity, "No .melnevo.toml configuration file found in the path hierarchy of ''{0}''.",
					notification.getResource().toDisplayString());
		}

		@Override
		public void reportNoMappingFound(ENotificationVisibility visibility, ENotificationSeverity severity,
										 NoMappingFoundNotification notification) {
			appendNotification(severity, "Could not map the local path ''{0}'' to a resource on the Melnevo server.",
					notification.getResource().toPath());
		}

		@Override
		public void reportTomlConfigInvalid(ENotificationVisibility visibility, ENotificationSeverity severity,
											TomlConfigInvalidNotification notification) {
			appendNotification(severity, "The .melnevo.toml configuration in file ''{0}'' is invalid: {1}",
					notification.getTomlFileReference().toPath(), notification.getMessage());
		}

		@Override
		public void reportFailedOpenUris(ENotificationVisibility visibility, ENotificationSeverity severity,
										 FailedOpenUrisNotification notification) {
			// The notification supplies the URI list already formatted, and it is inserted as a
			// single argument.
			appendNotification(severity, "Failed to open the following URIs in your web browser: {0}", notification.getFailedUrisFormatted());
		}

		@Override
		public void reportCheckDescriptionNotFound(
				ENotificationVisibility visibility, ENotificationSeverity severity, CheckDescriptionNotFoundNotification notification) {
			appendNotification(severity, "No check description found for type ID ''{0}''", notification.getCheckId());
		}

		@Override
		public void reportSslCertificateProblem(
				ENotificationVisibility visibility, ENotificationSeverity severity,
				SslCertificateProblemNotification notification) {
			// Wrapping {0} in doubled quotes prints the message between single quotes, and the
			// message text itself is still not parsed as a pattern.
			appendNotification(severity, "SSL Certificate problem: ''{0}''", notification.getMessage());
		}

		@Override
		public void reportResourceNotUnderVersionControl(ENotificationVisibility visibility, ENotificationSeverity severity,
														 ResourceNotUnderVersionControlNotification notification) {
			appendNotification(severity, "Resource is not under version control: {0}",
					notification.getResource().toDisplayString());
		}

		@Override
		public void reportUnexpectedResourceType(ENotificationVisibility visibility, ENotificationSeverity severity,
												 UnexpectedResourceTypeNotification notification) {
			// The four arguments are the local directory, then the remote code path, project and
			// server URL, all taken from the notification's remote reference.
			appendNotification(severity,
					"The local directory {0} got mapped to resource {1} in project {2} on the Melnevo "
							+ "server <{3}>, but does not correspond to a directory there.",
					notification.getResource().toDisplayString(), notification.getRemoteReference().getCodePath(),
					notification.getRemoteReference().getMelnevoProject(), notification.getRemoteReference().getServerUrl());
		}

		@Override
		public void reportResourceHasUnsupportedType(ENotificationVisibility visibility, ENotificationSeverity severity,
													 UnsupportedTypeNotification notification) {
			appendNotification(severity, "File has an unknown file type, which is not supported: ''{0}''",
					notification.getResource().toDisplayString());
		}

		@Override
		public void reportProxyConnectionFailure(
				ENotificationVisibility visibility, ENotificationSeverity severity,
				ProxyConnectionFailureNotification notification) {
			appendNotification(severity, "Proxy Connection Failure: ''{0}''", notification.getMessage());
		}
	}
}
