/*
 * Connects a toggle action to the UiPreferences flag that limits editor gutter findings to
 * pre-commit ones, and only reads and writes that flag through the base class hooks.
 */
package com.melnevo.ide.intellij.findings.actions;

import com.melnevo.ide.intellij.UiPreferences;
import com.melnevo.ide.intellij.actions.UiPreferencesToggleActionBase;
import com.melnevo.ide.intellij.util.ui.MessageBundles;

import icons.MelnevoIcons;

/**
 * Toggle button for showing only pre-commit findings in the editor gutter.
 */
public class ToggleShowOnlyPreCommitFindingsInEditorGutterAction extends UiPreferencesToggleActionBase {
	/**
	 * Both message keys start with this class's name, and the base class receives the resolved
	 * strings together with the icon for showing only pre-commit findings.
	 */
	public ToggleShowOnlyPreCommitFindingsInEditorGutterAction() {
		super(MessageBundles.getMessage(ToggleShowOnlyPreCommitFindingsInEditorGutterAction.class,
				"ToggleShowOnlyPreCommitFindingsInEditorGutterAction.text"), MessageBundles.getMessage(ToggleShowOnlyPreCommitFindingsInEditorGutterAction.class, "ToggleShowOnlyPreCommitFindingsInEditorGutterAction.description"),
				MelnevoIcons.Actions.SHOW_ONLY_PRE_COMMIT_FINDINGS_IN_EDITOR_GUTTER);
	}

	@Override
	protected boolean isSelected(UiPreferences preferences) {
		// Reports the current state of the pre-commit-only gutter preference as the toggle's
		// selection.
		return preferences.isShowOnlyPreCommitFindingsInEditorGutter();
	}

	@Override
	protected void setSelected(UiPreferences preferences, boolean value) {
		// The chosen value goes back into the same preference, so the next isSelected call
		// reflects it.
		preferences.setShowOnlyPreCommitFindingsInEditorGutter(value);
	}
}
