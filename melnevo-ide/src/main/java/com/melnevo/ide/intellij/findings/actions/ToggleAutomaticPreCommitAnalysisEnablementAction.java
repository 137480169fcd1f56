/*
 * Binds a toggle action to the automatic pre-commit analysis flag in UiPreferences, so the
 * toggle's checked state always matches that stored preference.
 */
package com.melnevo.ide.intellij.findings.actions;

import com.melnevo.ide.intellij.UiPreferences;
import com.melnevo.ide.intellij.actions.UiPreferencesToggleActionBase;
import com.melnevo.ide.intellij.util.ui.MessageBundles;

import icons.MelnevoIcons;

/**
 * Toggle-able action for enabling automatic pre-commit analyses.
 */
public class ToggleAutomaticPreCommitAnalysisEnablementAction extends UiPreferencesToggleActionBase {
	/**
	 * The text and description come from MessageBundles under keys made of this class's name plus
	 * ".text" and ".description", and are shown with the pre-commit analysis icon.
	 */
	public ToggleAutomaticPreCommitAnalysisEnablementAction() {
		super(MessageBundles.getMessage(ToggleAutomaticPreCommitAnalysisEnablementAction.class, "ToggleAutomaticPreCommitAnalysisEnablementAction.text"),
				MessageBundles.getMessage(ToggleAutomaticPreCommitAnalysisEnablementAction.class,
						"ToggleAutomaticPreCommitAnalysisEnablementAction.description"), MelnevoIcons.Actions.ENABLE_AUTOMATIC_PRECOMMIT_ANALYSIS);
	}

	@Override
	protected boolean isSelected(UiPreferences preferences) {
		// The checked state is read straight from the preferences each time, so the action keeps
		// no copy that could go stale.
		return preferences.isAutomaticPreCommitAnalysisEnabled();
	}

	@Override
	protected void setSelected(UiPreferences preferences, boolean automaticPreCommitAnalysisEnabled) {
		// The new state is written back to the same flag that isSelected reads.
		preferences.setAutomaticPreCommitAnalysisEnabled(automaticPreCommitAnalysisEnabled);
	}
}
