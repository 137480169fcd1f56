package com.melnevo.ide.intellij.plugin.services;

import com.intellij.notification.NotificationType;
import com.intellij.openapi.project.Project;
import com.melnevo.ide.commons.mappings.IDEProjectSettings;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.plugin.services.MelnevoPersistenceException;
import com.melnevo.ide.intellij.notification.util.NotificationUtils;
import com.melnevo.ide.intellij.util.ui.MessageBundles;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** A static class for loading legacy settings from Melnevo. */
public class IntelliJLegacySettings {
	private static final Logger LOGGER = LogManager.getLogger(IntelliJLegacySettings.class);
	private static final String MELNEVO_ENABLED_KEY = "melnevoEnabled";
	private static final String MELNEVO_SERVER_KEY = "melnevoServer";
	private static final String MELNEVO_PROJECT_KEY = "melnevoProject";
	private static final String PREFIX_MAPPINGS_KEY = "prefixMappings";

	/** Name of the project mapping settings file in the project root. */
	private static final String PROJECT_MAPPING_SETTINGS_FILE = "melnevo_plugin_mappings.properties";

	/** Returns the file containing the project mapping settings. */
	public static File getProjectMappingSettingsFile(ResourceReference projectRoot) {
		// The settings file sits directly in the project root directory.
		return projectRoot.toPath().resolve(PROJECT_MAPPING_SETTINGS_FILE).toFile();
	}

	/** Tries to load the project settings from the properties file. Returns default settings if that fails. */
	public static IDEProjectSettings loadSettings(Project project, ResourceReference projectRoot) {
		// Null means the file was missing or unreadable. Both cases were already reported to the
		// user, so defaults are used instead of failing.
		IDEProjectSettings projectSettings = loadSettingsFromPropertiesFile(project, projectRoot);

		if (projectSettings != null) {
			return projectSettings;
		}

		return new IDEProjectSettings();
	}

	/** @see #getProjectMappingSettingsFile(ResourceReference) */
	private static IDEProjectSettings loadSettingsFromPropertiesFile(Project project, ResourceReference projectRoot) {
		File settingsFile = getProjectMappingSettingsFile(projectRoot);
		// A missing file is reported as an error but is not thrown, so the caller falls back to
		// defaults.
		if (!settingsFile.exists()) {
			NotificationUtils.displayLogText(NotificationType.ERROR, project, MessageBundles.getMessage(IntelliJLegacySettings.class, "IntelliJLegacySettings.notificationMessage.mappingsFileNotFoundError", settingsFile));
			return null;
		}

		// Try-with-resources closes the stream even when loading or parsing fails.
		try (InputStream stream = Files.newInputStream(settingsFile.toPath())) {
			// Read all properties into memory.
			Properties properties = new Properties();
			properties.load(stream);
			// Parse properties.
			IDEProjectSettings projectSettings = new IDEProjectSettings();
			// Absent keys yield null, so server and project may be set to null.
			projectSettings.setMelnevoServer(properties.getProperty(MELNEVO_SERVER_KEY));
			projectSettings.setMelnevoProject(properties.getProperty(MELNEVO_PROJECT_KEY));
			// parseBoolean gives false for a missing key or any value other than "true" (ignoring
			// case), so Melnevo is disabled unless the key is explicitly enabled.
			projectSettings.setMelnevoEnabled(Boolean.parseBoolean(properties.getProperty(MELNEVO_ENABLED_KEY)));
			// A mapping parse failure aborts the whole load, so partially filled settings are
			// never returned.
			projectSettings.setMappings(IDEProjectSettings.loadMappingsFromXml(properties.getProperty(PREFIX_MAPPINGS_KEY)));
			return projectSettings;
		} catch (IOException | MelnevoPersistenceException e) {
			// Logged with its stack trace, while the user sees only the message.
			LOGGER.catching(e);
			NotificationUtils.displayLogText(NotificationType.ERROR, project, MessageBundles.getMessage(IntelliJLegacySettings.class, "IntelliJLegacySettings.notificationMessage.settingsLoadError", project.getName(), e.getMessage()));
			return null;
		}
	}
}
