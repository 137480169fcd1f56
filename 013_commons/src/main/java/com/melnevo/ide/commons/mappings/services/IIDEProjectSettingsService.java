package com.melnevo.ide.commons.mappings.services;

import com.melnevo.ide.commons.mappings.IDEProjectSettings;
import com.melnevo.ide.commons.model.IIDEProject;
import com.melnevo.ide.commons.plugin.IPluginService;

/**
 * Service for accessing the Melnevo settings stored for an IDE project.
 */
public interface IIDEProjectSettingsService extends IPluginService {

	/** Returns the Melnevo settings of the given IDE project. */
	IDEProjectSettings getSettings(IIDEProject project);
}
