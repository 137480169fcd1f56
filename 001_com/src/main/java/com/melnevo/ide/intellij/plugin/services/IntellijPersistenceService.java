package com.melnevo.ide.intellij.plugin.services;

import com.intellij.openapi.project.Project;
import com.melnevo.ide.commons.mappings.IDEProjectSettings;
import com.melnevo.ide.commons.model.IIDEProject;
import com.melnevo.ide.commons.model.PrefixMapping;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.plugin.services.IPersistenceService;
import com.melnevo.ide.commons.plugin.services.MelnevoPersistenceException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.jetbrains.annotations.Nullable;

public class IntellijPersistenceService implements IPersistenceService {

	/** Name of the properties file in which the Melnevo mapping settings are stored. */
	private static final String PROJECT_MAPPING_SETTINGS_FILE = "melnevo_plugin_mappings.properties";

	private final INotificationService notificationService;

	public IntellijPersistenceService(INotificationService notificationService) {
		this.notificationService = notificationService;
	}

	/** Returns the file system path to the settings file based on the project root directory. */
	private static String getProjectMappingSettingsFilePath(IIDEProject project) {
		// The settings file lives directly in the project root, so each project has its own
		// mappings file.
		String basePath = project.getRootDirectory().getPath();
		return FileSystemUtils.concatenatePaths(basePath, PROJECT_MAPPING_SETTINGS_FILE);
	}

	private void reportLoadOrSaveError(String message, IIDEProject ideProject, Exception e) {
		// Requires the wrapped project to be an IntelliJ Project; any other type fails here with a
		// ClassCastException.
		Project project = (Project) ideProject.getProject();
		String errorMessage = message + ". Project=" + project.getName();
		notificationService.error(errorMessage, e);
	}

	/**
	 * Loads project settings from file.
	 *
	 * @param ideProject project associated with settings.
	 * @return loaded or default settings for the project.
	 */
	@Override
	public IDEProjectSettings loadSettings(IIDEProject ideProject) {
		// Never returns null: when the file is missing or cannot be read, default settings are
		// returned instead.
		IDEProjectSettings projectSettings = loadSettingsFromPropertiesFile(ideProject);
		if (projectSettings == null) {
			projectSettings = new IDEProjectSettings();
		}
		return projectSettings;
	}

	/**
	 * Load the project settings from the properties file.
	 *
	 * @param ideProject project associated with settings.
	 * @return loaded settings for the project, or null if they could not be loaded.
	 */
	@Nullable
	private IDEProjectSettings loadSettingsFromPropertiesFile(IIDEProject ideProject) {
		Properties properties = new Properties();

		String filePath = getProjectMappingSettingsFilePath(ideProject);
		File settingsFile = new File(filePath);
		// A missing file is reported and treated as "no settings", so the caller falls back to
		// defaults.
		if (!settingsFile.exists()) {
			// this is not an exceptional scenario - will execute when the plugin is loaded the first time on the project
			// or when the mappings file is deleted on the user's end.
			notificationService.info("Mapping settings properties file not found.");
			return null;
		}

		try (InputStream in = new FileInputStream(settingsFile)) {
			properties.load(in);
			IDEProjectSettings projectSettings = new IDEProjectSettings();
			// getProperty yields null for absent keys, so an incomplete file produces settings
			// with null server or project values.
			projectSettings.setMelnevoServer(properties.getProperty("melnevoServer"));
			projectSettings.setMelnevoProject(properties.getProperty("melnevoProject"));
			// Boolean.valueOf(null) is false, so a missing or misspelled "melnevoEnabled" entry
			// disables Melnevo.
			projectSettings.setMelnevoEnabled(Boolean.valueOf(properties.getProperty("melnevoEnabled")));
			projectSettings.loadMappingsFromXML(properties.getProperty("prefixMappings"));
			return projectSettings;
		} catch (IOException | MelnevoPersistenceException e) {
			reportLoadOrSaveError("Could not load settings from file. " + e.getMessage(), ideProject, e);
			return null;
		}
	}


	/**
	 * Persist project settings in a properties file.
	 *
	 * @param ideProject associating project.
	 * @param settings   settings to persist.
	 */
	@Override
	public void persistSettings(IIDEProject ideProject, IDEProjectSettings settings) {
		boolean successfulSave = doPersistSettings(ideProject, settings);
		// A false result covers both unconfigured settings and write failures, hence the combined
		// message.
		if (!successfulSave) {
			notificationService.reportUserFriendlyError(
					"Settings not saved. Are Melnevo server & project values set? Otherwise IO error. See IDE Logs.");
		}
	}

	private boolean doPersistSettings(IIDEProject ideProject, IDEProjectSettings settings) {
		// Checked before opening the stream, so unconfigured settings leave any existing file
		// untouched.
		if (!IDEProjectSettings.isConfigured(settings)) {
			notificationService.warn("Settings not saved. Provide Melnevo server and project values.");
			return false;
		}

		Properties properties = new Properties();
		String filePath = getProjectMappingSettingsFilePath(ideProject);

		// FileOutputStream truncates the file, so every save rewrites all four keys from scratch.
		try (OutputStream out = new FileOutputStream(new File(filePath))) {
			properties.setProperty("melnevoServer", settings.getMelnevoServer());
			properties.setProperty("melnevoProject", settings.getMelnevoProject());
			properties.setProperty("melnevoEnabled", String.valueOf(settings.isMelnevoEnabled()));
			properties.setProperty("prefixMappings", PrefixMapping.serialize(settings.getMappings()));
			properties.store(out, null);
			notificationService.info("Project settings saved into properties file.");
		} catch (IOException e) {
			reportLoadOrSaveError("Could not save mapping settings for project: ", ideProject, e);
			return false;
		}
		return true;
	}

}
