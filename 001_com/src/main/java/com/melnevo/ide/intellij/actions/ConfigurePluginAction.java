/*
 * Opens the IDE settings dialog on the Melnevo settings page for the project of the triggering
 * event; as a DumbAware action it stays available while the IDE is indexing.
 */
package com.melnevo.ide.intellij.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.DumbAware;
import com.melnevo.ide.intellij.servers.settings.MelnevoSettingsPage;

/**
 * Action to configure plugin settings via the {@link MelnevoSettingsPage}.
 */
public class ConfigurePluginAction extends AnAction implements DumbAware {

	@Override
	public void actionPerformed(AnActionEvent e) {
		ShowSettingsUtil.getInstance().showSettingsDialog(e.getProject(), MelnevoSettingsPage.class);
	}
}
