/*
 * Opens the IDE settings dialog at the Melnevo settings page for the event's project; because it
 * is DumbAware, the action stays usable while the IDE is indexing.
 */
package com.melnevo.ide.intellij.actions;

import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.melnevo.ide.intellij.servers.settings.MelnevoSettingsPage;
import com.melnevo.ide.intellij.util.ui.MessageBundleAction;

import org.checkerframework.checker.nullness.qual.NonNull;

/** Opens the settings view for the Melnevo Plugin. */
public class ConfigurePluginAction extends MessageBundleAction implements DumbAware {

	public ConfigurePluginAction() {
		super(ConfigurePluginAction.class);
	}

	@Override
	public void actionPerformed(AnActionEvent event) {
		Project project = event.getProject();
		// The page is chosen by its configurable class, so the dialog opens directly on it.
		ShowSettingsUtil.getInstance().showSettingsDialog(project, MelnevoSettingsPage.class);
	}

	@NonNull
	@Override
	public ActionUpdateThread getActionUpdateThread() {
		// Update checks for this action run on the UI thread.
		return ActionUpdateThread.EDT;
	}
}
