/*
 * Routes plugin messages to the IntelliJ platform. User-facing reports become balloon or log-only
 * notifications through NotificationUtils. The logging methods write to one static platform Logger
 * named by the plugin id. The constructor hands the instance to PluginLogger, so creating the
 * service also sets the target of plugin-wide logging. The connection and configuration error
 * methods log a warning first, then show a balloon whose link opens a settings page.
 */
package com.melnevo.ide.intellij.notification.services;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;
import com.melnevo.ide.commons.model.IIDEProject;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.plugin.util.PluginLogger;
import com.melnevo.ide.commons.precommit.FindingUpdate;
import com.melnevo.ide.commons.precommit.TargetSlot;
import com.melnevo.ide.intellij.UiPreferences;
import com.melnevo.ide.intellij.mappings.settings.MappingSettingsPage;
import com.melnevo.ide.intellij.notification.util.NotificationUtils;
import com.melnevo.ide.intellij.servers.settings.MelnevoSettingsPage;

import java.util.Collection;

public class IntellijNotificationService implements INotificationService {

	public static final String PLUGIN_ID = "com.melnevo.ide.intellij";

	private static final Logger LOGGER = Logger.getInstance(PLUGIN_ID);


	public IntellijNotificationService() {
		PluginLogger.setLogger(this);
	}

	public void showPreCommitResultsAvailableInfo(TargetSlot slot, Collection<FindingUpdate> findingUpdates) {
		// The title summarizes the slot, and the message joins the per-update summaries with
		// spaces before appending a link whose empty href routes the click to the listener below.
		String title = INotificationService.summarize(slot);
		String message =
				String.format("%s<br/><a href>Click to see detailed results</a>",
						String.join(" ", INotificationService.summarize(findingUpdates)));

		NotificationUtils.displayInfoBalloonWithClickListener(title, message, project -> {
			// The project comes from the focused data context at click time and can be null when
			// no project has focus; the click then does nothing.
			if (project == null) {
				return;
			}
			UiPreferences uiPreferences = project.getComponent(UiPreferences.class);
			// The fetch flag is set before the tool window is shown, so the window finds the
			// request already in place.
			uiPreferences.setFetchPreCommitResults(true);
			ToolWindowManager toolWindowManager = ToolWindowManager.getInstance(project);
			ToolWindow toolWindow = toolWindowManager.getToolWindow("Pre-Commit Results");
			// The tool window is looked up by its display id and is absent if that window is not
			// registered for this project.
			if (toolWindow != null) {
				toolWindow.show(null);
			}
		});
	}

	public void showConnectionError(String message) {
		warn(message);
		String content = message + " <br /><a href>Configure Melnevo Server</a>";
		NotificationUtils.displayErrorBalloonWithSettingsDialog("Melnevo Server Error", content,
				MelnevoSettingsPage.class);
	}

	public void showConfigurationError(IIDEProject project, String message) {
		warn(message);

		// The content starts with a line break, and no trailing link text names the server as in
		// the connection error.
		String content = "\n" + message + " <a href>Configure</a>";

		NotificationUtils.displayErrorBalloonWithSettingsDialog("Plugin Configuration for Project", content,
				MappingSettingsPage.class);
	}

	@Override
	public void reportUserFriendlyError(String message) {
		NotificationUtils.displayErrorTextNotification(message);
	}

	@Override
	public void reportUserFriendlyWarning(String message) {
		NotificationUtils.displayWarningTextNotification(message);
	}

	@Override
	public void reportUserFriendlyInfo(String message) {
		NotificationUtils.displayInfoTextNotification(message);
	}

	public void showServerIdNotFoundError(String serverName) {
		// The same text goes to the log as a warning and to the log-only notification group as an
		// error.
		String content =
				"Server configuration for " + serverName + " could not be found. Check your project settings.";
		warn(content);
		reportUserFriendlyError(content);
	}

	@Override
	public void debug(Object message) {
		// The message is converted with toString, so a null message throws NullPointerException
		// instead of being logged.
		LOGGER.debug(message.toString());
	}

	public void debug(Object message, Throwable exception) {
		LOGGER.debug(message.toString(), exception);
	}

	@Override
	public void info(Object message) {
		LOGGER.info(message.toString());
	}

	public void info(Object message, Throwable exception) {
		LOGGER.info(message.toString(), exception);
	}

	@Override
	public void warn(Object message) {
		LOGGER.warn(message.toString());
	}

	public void warn(Object message, Throwable exception) {
		LOGGER.warn(message.toString(), exception);
	}

	/**
	 * Both error overloads write at warn level rather than error level.
	 */
	public void error(Object message) {
		LOGGER.warn(message.toString());
	}

	@Override
	public void error(Object message, Throwable exception) {
		LOGGER.warn(message.toString(), exception);
	}

}
