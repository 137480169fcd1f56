/*
 * Ties a findings window toggle to the detailed file icons preference, reading and writing that
 * single flag of UiPreferences through the base class hooks.
 */
package com.melnevo.ide.intellij.findings.actions;

import com.melnevo.ide.intellij.UiPreferences;
import com.melnevo.ide.intellij.actions.UiPreferencesToggleActionBase;
import com.melnevo.ide.intellij.util.ui.MessageBundles;

import icons.MelnevoIcons;

/**
 * Toggle button used in the findings window, for utilizing a detailed file type specific file icon.
 */
public class ToggleDetailedFileIconsAction extends UiPreferencesToggleActionBase {
	/**
	 * The label and description keys both start with this class's name, and the base class
	 * receives them together with the detailed file icons icon.
	 */
	public ToggleDetailedFileIconsAction() {
		super(MessageBundles.getMessage(ToggleDetailedFileIconsAction.class, "ToggleDetailedFileIconsAction.text"),
				MessageBundles.getMessage(ToggleDetailedFileIconsAction.class, "ToggleDetailedFileIconsAction.description"),
				MelnevoIcons.Actions.DETAILED_FILE_ICONS);
	}

	@Override
	protected boolean isSelected(UiPreferences preferences) {
		// Selected exactly when the findings window preference for detailed file icons is on.
		return preferences.isFindingsWindowDetailedFileIcons();
	}

	@Override
	protected void setSelected(UiPreferences preferences, boolean detailedFileIcons) {
		// Stores the requested state directly, so a later isSelected call returns it.
		preferences.setFindingsWindowDetailedFileIcons(detailedFileIcons);
	}
}
