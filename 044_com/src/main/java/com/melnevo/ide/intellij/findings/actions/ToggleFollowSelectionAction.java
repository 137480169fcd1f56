package com.melnevo.ide.intellij.findings.actions;

import com.melnevo.ide.intellij.UiPreferences;
import com.melnevo.ide.intellij.actions.UiPreferencesToggleActionBase;
import com.melnevo.ide.intellij.util.ui.MessageBundles;

import icons.MelnevoIcons;

/**
 * Toggle button used in the findings window, for choosing whether the window follows the file the user is looking
 * at and fetches its findings.
 */
public class ToggleFollowSelectionAction extends UiPreferencesToggleActionBase {

	public ToggleFollowSelectionAction() {
		super(MessageBundles.getMessage(ToggleFollowSelectionAction.class, "ToggleFollowSelectionAction.text"),
				MessageBundles.getMessage(ToggleFollowSelectionAction.class, "ToggleFollowSelectionAction.description"),
				MelnevoIcons.Actions.FOLLOW_SELECTION);
	}

	@Override
	protected boolean isSelected(UiPreferences preferences) {
		return preferences.isFollowSelectedResource();
	}

	@Override
	protected void setSelected(UiPreferences preferences, boolean followSelection) {
		// The findings window listens to this property and fetches the focused file once it is switched on.
		preferences.setFollowSelectedResource(followSelection);
	}
}
