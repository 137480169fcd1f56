/*
 * Handles the selected finding by bringing the "Check Descriptions" tool window to the front and
 * then handing a FetchCheckDescriptionTask for that finding to the project's task executor. The
 * fetch therefore runs through the executor rather than inside the action.
 */
package com.melnevo.ide.intellij.findings.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;
import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.findings.tasks.FetchCheckDescriptionTask;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.ITaskExecutor;
import com.melnevo.ide.intellij.actions.SelectedItemActionBase;
import com.melnevo.ide.intellij.plugin.IntellijServiceRegistry;

import org.jetbrains.annotations.NotNull;

/**
 * An action which opens the check descriptions tool window and fetches the description of the check that found the
 * selected finding.
 */
public class OpenCheckDescriptionAction extends SelectedItemActionBase<Finding> implements DumbAware {

	public OpenCheckDescriptionAction() {
		super(OpenCheckDescriptionAction.class, Finding.class);
	}

	@Override
	protected void performAction(@NotNull Finding finding, AnActionEvent anActionEvent) {
		// Without a project there is no tool window or project-scoped registry to use, so the
		// action does nothing.
		Project project = anActionEvent.getProject();
		if (project == null) {
			return;
		}

		ToolWindow toolWindow = ToolWindowManager.getInstance(project).getToolWindow("Check Descriptions");
		toolWindow.activate(null);

		// The task gets the same project-scoped registry that the executor is taken from.
		IServiceRegistry serviceRegistry = IntellijServiceRegistry.forProjectScope(project);
		ITaskExecutor taskExecutor = serviceRegistry.getService(ITaskExecutor.class);
		taskExecutor.execute(new FetchCheckDescriptionTask(serviceRegistry, finding));
	}
}
