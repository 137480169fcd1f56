package com.melnevo.ide.intellij.findings.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.ToggleAction;
import com.intellij.openapi.project.Project;
import com.melnevo.ide.intellij.UiPreferences;

import org.jetbrains.annotations.NotNull;

/**
 * Changes whether the findings view should show findings on the selected file or whether it should always show
 * findings relevant for the current base branch.
 */
public class ToggleFollowSelectionAction extends ToggleAction {

	@Override
	public boolean isSelected(@NotNull AnActionEvent event) {
		Project project = event.getProject();
		// The toggle state lives in the project's UiPreferences service, not in the action.
		// Requires the event to carry a project.
		return project.getService(UiPreferences.class).isFollowSelectedResource();
	}

	@Override
	public void setSelected(@NotNull AnActionEvent event, boolean state) {
		Project project = event.getProject();
		// The change is written straight to UiPreferences, so isSelected reads it back on the next
		// update.
		project.getService(UiPreferences.class).setFollowSelectedResource(state);
	}

}
