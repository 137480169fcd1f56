/*
 * Opens the selected remote resource reference in the browser. The base class adapts the IDE's
 * selected item to RemoteResourceReference, shows the action only when that succeeds, and passes
 * the adapted item to performAction, which hands an open-in-browser task to the task executor.
 */
package com.melnevo.ide.intellij.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.melnevo.ide.commons.mappings.tasks.OpenRemoteResourceInBrowserTask;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.ITaskExecutor;

/** Opens the currently selected remote resource in the browser. */
public class OpenRemoteResourceInBrowserAction extends SelectedItemActionBase<RemoteResourceReference> {

	private final IServiceRegistry serviceRegistry = (IServiceRegistry) ApplicationManager.getApplication()
			.getComponent(IServiceRegistry.class);
	private final ITaskExecutor taskExecutor = serviceRegistry.getService(ITaskExecutor.class);

	public OpenRemoteResourceInBrowserAction() {
		// The class given here is what the base class adapts the selection to, so it decides when
		// this action is visible.
		super(RemoteResourceReference.class);
	}

	@Override
	protected void performAction(RemoteResourceReference remoteResource, AnActionEvent event) {
		taskExecutor.execute(new OpenRemoteResourceInBrowserTask(serviceRegistry, remoteResource));
	}

}
