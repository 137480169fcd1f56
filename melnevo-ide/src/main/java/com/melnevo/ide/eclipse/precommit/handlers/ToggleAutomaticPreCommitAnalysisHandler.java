package com.melnevo.ide.eclipse.precommit.handlers;

import com.melnevo.ide.eclipse.IUiPreferences;

import org.eclipse.e4.core.di.annotations.Execute;

/**
 * Switches the automatic pre-commit analysis on or off (the check item tagged
 * {@code com.melnevo.ide.eclipse.tags.automaticPreCommitAnalysis}, kept in step by the
 * {@link com.melnevo.ide.eclipse.addon.UiPreferencesSynchronizationAddon}).
 */
public class ToggleAutomaticPreCommitAnalysisHandler {

	/** Flips the preference. */
	@Execute
	public void execute(IUiPreferences uiPreferences) {
		uiPreferences.setAutomaticPreCommitAnalysisEnabled(!uiPreferences.isAutomaticPreCommitAnalysisEnabled());
	}
}
