/*
 * Lets the user turn on or off whether pre-commit results are fetched after an upload, storing
 * that choice in the project's UiPreferences component.
 */
package com.melnevo.ide.intellij.precommit.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.ToggleAction;
import com.intellij.openapi.project.DumbAware;
import com.melnevo.ide.intellij.UiPreferences;

/**
 * Toggles whether the result is fetched after an upload was performed.
 */
public class ToggleFetchPreCommitResultsAction extends ToggleAction implements DumbAware {

	@Override
	public boolean isSelected(AnActionEvent e) {
		// Reads the stored preference on every query, because the action keeps no state of its
		// own.
		return e.getProject().getComponent(UiPreferences.class).isFetchPreCommitResults();
	}

	@Override
	public void setSelected(AnActionEvent e, boolean state) {
		e.getProject().getComponent(UiPreferences.class).setFetchPreCommitResults(state);
	}
}
