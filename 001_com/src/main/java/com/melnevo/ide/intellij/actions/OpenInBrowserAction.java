/*
 * Opens the file currently selected in the IDE in the browser, but only when that file belongs to
 * the event's project. The service registry and task executor are looked up once, when the action
 * is created, and then reused on every invocation.
 */
package com.melnevo.ide.intellij.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.LangDataKeys;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.melnevo.ide.commons.mappings.tasks.OpenResourceInBrowserTask;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.ITaskExecutor;
import com.melnevo.ide.intellij.model.IntellijResource;

/** Opens the currently selected resource in the browser. */
public class OpenInBrowserAction extends AnAction {

	private final IServiceRegistry serviceRegistry = (IServiceRegistry) ApplicationManager.getApplication()
			.getComponent(IServiceRegistry.class);
	private final ITaskExecutor taskExecutor = serviceRegistry.getService(ITaskExecutor.class);

	@Override
	public void actionPerformed(AnActionEvent e) {
		VirtualFile file = LangDataKeys.VIRTUAL_FILE.getData(e.getDataContext());
		// Nothing happens when the data context holds no file or the file lies outside the event's
		// project, so only project files are ever wrapped as an IntellijResource.
		if (file != null && IntellijResource.belongsToProject(file, e.getProject())) {
			// The work is not done inline; an open-in-browser task for the wrapped file is handed
			// to the shared task executor.
			taskExecutor.execute(new OpenResourceInBrowserTask(serviceRegistry,
					new IntellijResource(file, e.getProject())));
		}
	}
}
