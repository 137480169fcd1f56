/*
 * Opens one selected remote resource in the browser. The resource reaches this class through the
 * SelectedItemActionBase hooks. isActionEnabled allows the action only for resources that exist.
 * performAction checks the project and then submits an OpenRemoteResourceInBrowserTask to that
 * project's task executor, which does the actual opening.
 */
package com.melnevo.ide.intellij.mappings.actions;

import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.melnevo.ide.commons.mappings.tasks.OpenRemoteResourceInBrowserTask;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.notification.ENotificationCause;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.ITaskExecutor;
import com.melnevo.ide.intellij.actions.SelectedItemActionBase;
import com.melnevo.ide.intellij.findings.utils.DisposableUtils;
import com.melnevo.ide.intellij.plugin.IntellijServiceRegistry;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;

public class OpenRemoteResourceInBrowserAction extends SelectedItemActionBase<RemoteResourceReference> {

	private static final Logger LOGGER = LogManager.getLogger(OpenRemoteResourceInBrowserAction.class);

	public OpenRemoteResourceInBrowserAction() {
		super(RemoteResourceReference.class, OpenRemoteResourceInBrowserAction.class);
	}

	@Override
	protected void performAction(RemoteResourceReference remoteResource, AnActionEvent event) {
		Project project = event.getProject();
		// A disposed project ends the action before its service registry is looked up.
		if (DisposableUtils.isDisposed(project)) {
			LOGGER.debug("Project {} is already disposed", project);
			return;
		}
		IServiceRegistry serviceRegistry = IntellijServiceRegistry.forProjectScope(project);
		ITaskExecutor taskExecutor = serviceRegistry.getService(ITaskExecutor.class);
		// The task is only queued here. Resolving and opening the resource is left to the task
		// itself.
		taskExecutor.execute(new OpenRemoteResourceInBrowserTask(serviceRegistry, ENotificationCause.DIRECT,
				remoteResource));
	}

	@Override
	protected boolean isActionEnabled(RemoteResourceReference remoteResource) {
		// Resources reported as not existent leave the action disabled.
		return remoteResource.isExistent();
	}

	@Override
	public @NonNull ActionUpdateThread getActionUpdateThread() {
		// Runs the update check on a background thread rather than the event dispatch thread.
		return ActionUpdateThread.BGT;
	}

}
