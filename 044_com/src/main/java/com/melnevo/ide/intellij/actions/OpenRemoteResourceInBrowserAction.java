/*
 * Opens a selected remote resource in the browser: the action receives the selected
 * RemoteResourceReference, takes the task executor from the project-scoped service registry and
 * submits an OpenRemoteResourceInBrowserTask built with that same registry.
 */
package com.melnevo.ide.intellij.actions;

import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.melnevo.ide.commons.mappings.tasks.OpenRemoteResourceInBrowserTask;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.ITaskExecutor;
import com.melnevo.ide.intellij.plugin.IntellijServiceRegistry;

import org.checkerframework.checker.nullness.qual.NonNull;

/** Opens the current selected resource in the browser. */
public class OpenRemoteResourceInBrowserAction extends SelectedItemActionBase<RemoteResourceReference> {

	public OpenRemoteResourceInBrowserAction() {
		super(OpenRemoteResourceInBrowserAction.class, RemoteResourceReference.class);
	}

	@Override
	protected void performAction(RemoteResourceReference remoteResource, AnActionEvent event) {
		IServiceRegistry serviceRegistry = IntellijServiceRegistry.forProjectScope(event.getProject());
		ITaskExecutor taskExecutor = serviceRegistry.getService(ITaskExecutor.class);
		// The task gets the same registry, so it resolves its services in the event's project
		// scope.
		taskExecutor.execute(new OpenRemoteResourceInBrowserTask(serviceRegistry, remoteResource));
	}

	@NonNull
	@Override
	public ActionUpdateThread getActionUpdateThread() {
		// Update checks for this action run on a background thread rather than the UI thread.
		return ActionUpdateThread.BGT;
	}
}
