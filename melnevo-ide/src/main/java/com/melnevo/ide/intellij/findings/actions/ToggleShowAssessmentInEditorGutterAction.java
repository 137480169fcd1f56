/*
 * Maps a toggle action onto the UiPreferences flag that decides whether finding assessments appear
 * in the editor gutter, with the base class driving the toggle through these two overrides.
 */
package com.melnevo.ide.intellij.findings.actions;

import com.melnevo.ide.intellij.UiPreferences;
import com.melnevo.ide.intellij.actions.UiPreferencesToggleActionBase;
import com.melnevo.ide.intellij.util.ui.MessageBundles;

import icons.MelnevoIcons;

/**
 * Toggle button for showing the assessment of findings in the editor gutter.
 */
public class ToggleShowAssessmentInEditorGutterAction extends UiPreferencesToggleActionBase {
	/**
	 * Localized text and description use keys derived from this class's name and are paired with
	 * the gutter assessment icon.
	 */
	public ToggleShowAssessmentInEditorGutterAction() {
		super(MessageBundles.getMessage(ToggleShowAssessmentInEditorGutterAction.class, "ToggleShowAssessmentInEditorGutterAction.text"),
				MessageBundles.getMessage(ToggleShowAssessmentInEditorGutterAction.class, "ToggleShowAssessmentInEditorGutterAction.description"),
				MelnevoIcons.Actions.SHOW_ASSESSMENT_IN_EDITOR_GUTTER);
	}

	@Override
	protected boolean isSelected(UiPreferences preferences) {
		// Checked state mirrors the current gutter assessment preference.
		return preferences.isShowAssessmentInEditorGutter();
	}

	@Override
	protected void setSelected(UiPreferences preferences, boolean value) {
		// Writes the chosen state to the gutter assessment preference read by isSelected.
		preferences.setShowAssessmentInEditorGutter(value);
	}
}
