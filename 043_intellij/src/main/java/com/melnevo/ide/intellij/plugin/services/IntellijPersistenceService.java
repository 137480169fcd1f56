/*
 * Stores a project's Melnevo settings (server, project, enabled flag and prefix mappings) as a
 * Java properties file in the project's root directory, and reads them back. loadSettings reads
 * the file through loadSettingsFromPropertiesFile. When that helper returns null, loadSettings
 * returns fresh default settings instead. A missing file, or a failure while reading or parsing
 * it, is reported to the user through the notification service rather than thrown. persistSettings
 * writes all four keys. Mappings are written with PrefixMapping.serialize and parsed on load with
 * IDEProjectSettings.loadMappingsFromXml.
 */
package com.melnevo.ide.intellij.plugin.services;

import com.intellij.openapi.project.Project;
import com.melnevo.ide.commons.mappings.IDEProjectSettings;
import com.melnevo.ide.commons.model.IIDEProject;
import com.melnevo.ide.commons.model.PrefixMapping;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.plugin.services.IPersistenceService;
import com.melnevo.ide.commons.plugin.services.MelnevoPersistenceException;
import com.melnevo.ide.intellij.util.ui.MessageBundles;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/** This service is responsible for persisting and loading {@link IDEProjectSettings} for a given project. */
public class IntellijPersistenceService implements IPersistenceService {

	private static final Logger LOGGER = LogManager.getLogger(IntellijPersistenceService.class);
	/**
	 * Plain file name, resolved against the project root, so each project keeps its own settings
	 * file.
	 */
	private static final String PROJECT_MAPPING_SETTINGS_FILE = "melnevo_plugin_mappings.properties";

	private final INotificationService notificationService;

	public IntellijPersistenceService(INotificationService notificationService) {
		this.notificationService = notificationService;
	}

	/**
	 * Both loading and saving build the path here, so they always read and write the same file.
	 */
	private static File getProjectMappingSettingsFile(IIDEProject project) {
		return new File(FileSystemUtils.concatenatePaths(project.getRootDirectory().getPath(),
				PROJECT_MAPPING_SETTINGS_FILE));
	}

	@Override
	public IDEProjectSettings loadSettings(IIDEProject project) {
		IDEProjectSettings settings = loadSettingsFromPropertiesFile(project);
		// Null means the file was missing or could not be read; the user has already been notified
		// at that point.
		if (settings == null) {
			settings = new IDEProjectSettings();
		}
		return settings;
	}

	/**
	 * Loads the settings stored with the project as properties file.
	 */
	private IDEProjectSettings loadSettingsFromPropertiesFile(IIDEProject project) {
		File projectMappingSettingsFile = getProjectMappingSettingsFile(project);
		// A missing file is reported on every load and yields null, not an exception.
		if (!projectMappingSettingsFile.exists()) {
			notificationService.reportUserFriendlyError(
					MessageBundles.getMessage(getClass(),
							"IntellijPersistenceService.notificationMessage.mappingsFileNotFoundError",
							projectMappingSettingsFile));
			return null;
		}

		// Try-with-resources closes the stream even when load or parsing throws.
		try (InputStream inputStream = new FileInputStream(projectMappingSettingsFile)) {
			Properties properties = new Properties();
			properties.load(inputStream);

			IDEProjectSettings settings = new IDEProjectSettings();
			// getProperty returns null for an absent key, so server and project can be null in
			// loaded settings.
			settings.setMelnevoServer(properties.getProperty("melnevoServer"));
			settings.setMelnevoProject(properties.getProperty("melnevoProject"));
			// parseBoolean gives false for an absent key or any value other than "true" (case
			// ignored), so Melnevo defaults to disabled.
			settings.setMelnevoEnabled(
					Boolean.parseBoolean(properties.getProperty("melnevoEnabled")));
			settings.setMappings(
					IDEProjectSettings
							.loadMappingsFromXml(properties.getProperty("prefixMappings")));
			return settings;
		} catch (IOException | MelnevoPersistenceException e) {
			LOGGER.catching(e);
			// The cast assumes the IIDEProject wraps an IntelliJ Project; any other object would
			// raise ClassCastException inside this catch block.
			String projectName = ((Project) project.getProject()).getName();
			notificationService.reportUserFriendlyError(
					MessageBundles.getMessage(getClass(),
							"IntellijPersistenceService.notificationMessage.settingsLoadError", projectName,
							e.getMessage()));
			return null;
		}
	}

	@Override
	public void persistSettings(IIDEProject project, IDEProjectSettings settings) {
		String melnevoServer = settings.getMelnevoServer();
		// Properties is a Hashtable and rejects null values with NullPointerException, so a null
		// server or project is written as an empty string.
		if (melnevoServer == null) {
			melnevoServer = "";
		}

		String melnevoProject = settings.getMelnevoProject();
		if (melnevoProject == null) {
			melnevoProject = "";
		}

		File mappingSettingsFile = getProjectMappingSettingsFile(project);

		// FileOutputStream creates the file or truncates it, so the previous contents are fully
		// replaced.
		try (OutputStream outputStream = new FileOutputStream(mappingSettingsFile)) {
			Properties properties = new Properties();
			properties.setProperty("melnevoServer", melnevoServer);
			properties.setProperty("melnevoProject", melnevoProject);
			properties.setProperty("melnevoEnabled",
					String.valueOf(settings.isMelnevoEnabled()));
			properties
					.setProperty("prefixMappings",
							PrefixMapping.serialize(settings.getMappings()));

			// With a null comment, store writes only its date header line before the entries.
			properties.store(outputStream, null);
		} catch (IOException e) {
			// Save failures are logged and shown to the user but not rethrown, so the caller
			// cannot tell the save failed.
			LOGGER.catching(e);
			String projectName = ((Project) project.getProject()).getName();
			notificationService.reportUserFriendlyError(
					MessageBundles.getMessage(getClass(),
							"IntellijPersistenceService.notificationMessage.mappingsSaveError", projectName));
		}
	}
}
