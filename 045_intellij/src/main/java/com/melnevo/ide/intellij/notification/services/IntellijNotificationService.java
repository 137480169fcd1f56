/*
 * Sends plugin messages into IntelliJ in two ways: the logging methods write to a platform Logger
 * named by the plugin id, and the show and report methods build localized text and pass it to
 * NotificationUtils as balloons or text-only notifications. The constructor passes the new
 * instance to PluginLogger.setLogger. Error-level calls are written at warn level.
 */
package com.melnevo.ide.intellij.notification.services;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.options.Configurable;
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
import com.melnevo.ide.intellij.util.ui.I18nUtils;

import java.util.Collection;

/**
 * A service for reporting various notifications to the end user in the most appropriate way. In addition to additional
 * user friendly reporting IntelliJ elements is also allows to log levelbased messages using the IJ {@link Logger}.
 */
public class IntellijNotificationService implements INotificationService {

	public static final String PLUGIN_ID = "com.melnevo.ide.intellij";
	private static final Logger LOGGER = Logger.getInstance(PLUGIN_ID);

	public IntellijNotificationService() {
		PluginLogger.setLogger(this);
	}

	/**
	 * The balloon title summarizes the target slot and the content joins the finding summaries
	 * with spaces. A click sets the fetch flag in the project's UiPreferences before showing the
	 * "Pre-Commit Results" tool window.
	 */
	public void showPreCommitResultsAvailableInfo(TargetSlot targetSlot, Collection<FindingUpdate> pendingFindings) {
		String content = I18nUtils.getMessage(
				this.getClass(),
				"IntellijNotificationService.preCommitResultsAvailableInfo.message",
				String.join(" ", INotificationService.summarize(pendingFindings))
		);

		NotificationUtils.displayInfoBalloonWithClickListener(INotificationService.summarize(targetSlot), content, project -> {
			// The project comes from the focused data context and can be null, for example when no
			// project window has focus; the click then does nothing.
			if (project == null) {
				return;
			}
			UiPreferences preferences = project.getComponent(UiPreferences.class);
			preferences.setFetchPreCommitResults(true);
			ToolWindowManager.getInstance(project)
					.getToolWindow("Pre-Commit Results")
					.show(null);
		});
	}

	public void showConnectionError(String serverId) {
		// Logs the raw server id, then shows an error balloon whose click opens the Melnevo
		// settings page.
		warn(serverId);

		String content = I18nUtils.getMessage(
				this.getClass(),
				"IntellijNotificationService.connectionError.content",
				serverId
		);

		String title = I18nUtils.getMessage(
				this.getClass(),
				"IntellijNotificationService.connectionError.title"
		);

		// The raw cast is unchecked, so MelnevoSettingsPage must really be a Configurable at
		// runtime.
		NotificationUtils.displayErrorBalloonWithSettingsDialog(title, content,
				(Class<? extends Configurable>) (Class) MelnevoSettingsPage.class);
	}

	/**
	 * Logs the message, then shows an error balloon whose click opens the mapping settings page.
	 */
	public void showConfigurationError(IIDEProject project, String message) {
		warn(message);

		String content = I18nUtils.getMessage(
				this.getClass(),
				"IntellijNotificationService.configurationError.content",
				message
		);

		String title = I18nUtils.getMessage(
				this.getClass(),
				"IntellijNotificationService.configurationError.title"
		);

		NotificationUtils.displayErrorBalloonWithSettingsDialog(title, content, MappingSettingsPage.class);
	}

	@Override
	public void reportUserFriendlyError(String content) {
		NotificationUtils.displayErrorTextNotification(content);
	}

	@Override
	public void reportUserFriendlyWarning(String content) {
		NotificationUtils.displayWarningTextNotification(content);
	}

	@Override
	public void reportUserFriendlyInfo(String content) {
		NotificationUtils.displayInfoTextNotification(content);
	}

	/**
	 * Logs the same localized text that it then shows as a text-only error notification, which has
	 * no click action.
	 */
	public void showServerIdNotFoundError(String serverId) {
		String msg = I18nUtils.getMessage(
				this.getClass(),
				"IntellijNotificationService.serverIdNotFoundError.content",
				serverId
		);
		warn(msg);
		reportUserFriendlyError(msg);
	}

	@Override
	public void debug(Object object) {
		// A null object throws NullPointerException from toString before anything is logged; the
		// same holds for every logging method here.
		LOGGER.debug(object.toString());
	}

	public void debug(Object object, Throwable t) {
		LOGGER.debug(object.toString(), t);
	}

	@Override
	public void info(Object object) {
		LOGGER.info(object.toString());
	}

	public void info(Object object, Throwable t) {
		LOGGER.info(object.toString(), t);
	}

	@Override
	public void warn(Object object) {
		LOGGER.warn(object.toString());
	}

	public void warn(Object object, Throwable t) {
		LOGGER.warn(object.toString(), t);
	}

	@Override
	public void error(Object object) {
		// errors are logged at warn level
		LOGGER.warn(object.toString());
	}

	@Override
	public void error(Object object, Throwable t) {
		// Keeps the throwable but, like the single-argument form, logs at warn level.
		LOGGER.warn(object.toString(), t);
	}
}
