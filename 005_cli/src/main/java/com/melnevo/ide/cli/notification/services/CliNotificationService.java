/*
 * Turns notification callbacks into styled lines on the command line's error writer, coloured with
 * picocli's colour scheme. Error callbacks, including several warning callbacks, go through
 * notifyError, which prints and sets errorNotified so the caller can check for failure after the
 * command finishes. reportUserFriendlyWarning and reportUserFriendlyInfo go through
 * notifyNonError, which prints dimmed text and leaves the flag unchanged. Four configuration
 * warning callbacks throw IllegalStateException instead of printing. Both helpers build their text
 * with buildNotificiation.
 */
package com.melnevo.ide.cli.notification.services;

import com.google.common.collect.Iterables;
import com.melnevo.ide.commons.findings.PreCommitResult;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.notification.services.impl.IPreCommit3NotificationServiceMixin;
import com.melnevo.ide.commons.notification.services.impl.NotificationServiceBase;

import java.io.PrintWriter;
import java.net.URI;
import java.text.MessageFormat;
import java.util.Collections;

import picocli.CommandLine;

/**
 * Simple console-based {@link INotificationService} for the command-line
 * interface.
 */
public class CliNotificationService extends NotificationServiceBase implements IPreCommit3NotificationServiceMixin {

	/**
	 * Holds the command line's error writer, so notifications stay out of the command's standard
	 * output.
	 */
	private final PrintWriter out;
	private final CommandLine.Help.ColorScheme colorScheme;

	/**
	 * Only notifyError sets this and nothing resets it, so it stays true after the first error.
	 */
	private boolean errorNotified;

	public CliNotificationService(CommandLine commandLine) {
		this.out = commandLine.getErr();
		this.colorScheme = commandLine.getColorScheme();
	}

	/** Has an error been notified during the command's execution? */
	public boolean isErrorNotified() {
		return errorNotified;
	}

	@Override
	public void showServerUrlNotFoundError(URI serverUrl) {
		notifyError("No credentials known for Melnevo Server <{0}>.", serverUrl);
	}

	@Override
	protected void showConnectionError(String message) {
		notifyError("Failed to connect with Melnevo server: {0}.", message);
	}

	@Override
	public void showMelnevoProjectNotFoundError(URI serverUrl, String projectId) {
		// In MessageFormat, a doubled single quote prints one literal quote. A lone quote would
		// start a quoted section and leave the placeholder unexpanded.
		notifyError("Project ''{1}'' not found on Melnevo server <{0}>.", serverUrl, projectId);
	}

	@Override
	public void showMelnevoBranchNotFoundError(URI serverUrl, String projectId, String branch) {
		// The arguments do not follow the parameter order: {0} is the server, {1} is the branch
		// and {2} is the project, so the branch is passed second.
		notifyError("The branch ''{1}'' of the project ''{2}'' is not known to the Melnevo server <{0}>. " +
						"Please publish your branch for Melnevo or check out a branch known to the Melnevo server.",
				serverUrl, branch, projectId);
	}

	@Override
	protected void showApiNotSupportedError(String requiredServerVersion, String message) {
		notifyError("Service call requires Melnevo server version {0} or higher: {1}", requiredServerVersion, message);
	}

	@Override
	protected void showResourceOutsideMappingRootWarning(ResourceReference resource) {
		notifyError("No .melnevo.toml configuration file found in the path hierarchy of ''{0}''.", resource.toDisplayString());
	}

	@Override
	protected void showNoServersConfiguredWarning() {
		// Reaching any of these four callbacks aborts with an exception rather than printing a
		// notification.
		throw new IllegalStateException("Obsoleted by .melnevo.toml support");
	}

	@Override
	protected void showMappingRootNotConfiguredWarning(ResourceReference mappingRoot) {
		throw new IllegalStateException("Obsoleted by .melnevo.toml support");
	}

	@Override
	protected void showNoMelnevoServerWarning(ResourceReference mappingRoot) {
		throw new IllegalStateException("Obsoleted by .melnevo.toml support");
	}

	@Override
	protected void showNoMelnevoProjectWarning(ResourceReference mappingRoot) {
		throw new IllegalStateException("Obsoleted by .melnevo.toml support");
	}

	@Override
	protected void showMelnevoServerUnknownWarning(ResourceReference mappingRoot, String serverUrl) {
		// The placeholders are numbered out of order: {1} is the server URL and {0} is the mapping
		// root path.
		notifyError("No credentials known for Melnevo server <{1}>, as configured for directory ''{0}''.", mappingRoot.toPath(),
				serverUrl);
	}

	@Override
	protected void showMelnevoProjectUnknownWarning(ResourceReference mappingRoot) {
		notifyError("The project, as configured for directory ''{0}'', is not known to the Melnevo server.",
				mappingRoot.toPath());
	}

	@Override
	protected void showNoMappingFoundWarning(ResourceReference resource) {
		notifyError("Could not map the local path ''{0}'' to a resource on the Melnevo server.", resource.toPath());
	}

	@Override
	protected void showTomlConfigInvalidWarning(ResourceReference melnevoToml, String message) {
		notifyError("The .melnevo.toml configuration in file ''{0}'' is invalid: {1}", melnevoToml.toPath(), message);
	}

	@Override
	public void showPreCommitGlobalError(PreCommitResult result) {
		// The text goes through a "{0}" pattern, so braces or quotes inside the squashed errors
		// are printed as they are and not parsed by MessageFormat.
		notifyError("{0}", result.getSquashedGlobalErrors());
	}

	@Override
	public void reportUserFriendlyError(String message) {
		notifyError("Error: {0}", message);
	}

	@Override
	public void reportUserFriendlyWarning(String message) {
		notifyNonError("Warning: {0}", message);
	}

	@Override
	public void reportUserFriendlyInfo(String message) {
		notifyNonError("Info: {0}", message);
	}


	private void notifyError(String pattern, Object... arguments) {
		out.println(buildNotificiation(colorScheme.errorStyles(), colorScheme.resetStyle(), pattern, arguments));
		errorNotified = true;
	}

	private void notifyNonError(String pattern, Object... arguments) {
		// The faint style is placed before the error styles, so warnings and info show in the
		// error colours but dimmed. The error flag is not set.
		out.println(buildNotificiation(Iterables.concat(Collections.singleton(CommandLine.Help.Ansi.Style.faint), colorScheme.errorStyles()),
				colorScheme.resetStyle(), pattern, arguments));
	}

	private static CharSequence buildNotificiation(Iterable<CommandLine.Help.Ansi.IStyle> notificationStyles,
			CommandLine.Help.Ansi.IStyle resetStyle, String pattern, Object... arguments) {
		StringBuilder builder = new StringBuilder();
		// Each style's on-sequence is written before the text. With ANSI disabled, picocli's
		// styles yield empty sequences and the output is plain text.
		for (CommandLine.Help.Ansi.IStyle style : notificationStyles) {
			builder.append(style.on());
		}
		// For example, pattern "Error: {0}" with argument "timeout" becomes "Error: timeout"
		// between the style codes and the reset code.
		builder.append(MessageFormat.format(pattern, arguments));
		// The reset code ends the styling, so later output on the same terminal is not coloured.
		builder.append(resetStyle.on());
		return builder;
	}

}
