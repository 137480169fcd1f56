/*
 * Passes the selected finding to an OpenFindingInBrowserTask run by the application's task
 * executor; the action itself does no browser work and only forwards the registry and finding.
 */
package com.melnevo.ide.intellij.findings.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.findings.tasks.OpenFindingInBrowserTask;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.ITaskExecutor;
import com.melnevo.ide.intellij.actions.SelectedItemActionBase;

/**
 * Opens the current {@link Finding} in the web browser.
 */
public class OpenFindingInBrowserAction extends SelectedItemActionBase<Finding> {

	private final IServiceRegistry serviceRegistry;

	private final ITaskExecutor taskExecutor;

	public OpenFindingInBrowserAction() {
		super(Finding.class);
		this.serviceRegistry = ApplicationManager.getApplication().getComponent(IServiceRegistry.class);
		// The executor comes from the registry fetched on the line above, so this assignment must
		// follow it.
		taskExecutor = serviceRegistry.getService(ITaskExecutor.class);
	}

	@Override
	protected void performAction(Finding finding, AnActionEvent event) {
		// The registry goes to the task together with the finding.
		taskExecutor.execute(new OpenFindingInBrowserTask(serviceRegistry, finding));
	}
}
