/*
 * Opens a selected file node from the findings tree in the browser by handing a task to the
 * project's task executor. performAction stops if the project is disposed, builds the
 * project-scoped service registry, gets the executor from it and passes the same registry into the
 * task it schedules. The task type depends on the node: a remote-resource task when the node
 * carries a remote reference, otherwise a local-resource task with no line range. isActionEnabled
 * uses the same split and returns true when there is no remote reference or when that reference
 * exists. Updates run on a background thread.
 */
package com.melnevo.ide.intellij.findings.actions;

import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.melnevo.ide.commons.browser.tasks.OpenInBrowserTaskBase;
import com.melnevo.ide.commons.findings.IdeLineRange;
import com.melnevo.ide.commons.findings.ui.FileResourceNode;
import com.melnevo.ide.commons.mappings.tasks.OpenRemoteResourceInBrowserTask;
import com.melnevo.ide.commons.mappings.tasks.OpenResourcesInBrowserTask;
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

/** Opens the corresponding file in the browser. */
public class OpenFileResourceInBrowserAction extends SelectedItemActionBase<FileResourceNode> implements DumbAware {

	private static final Logger LOGGER = LogManager.getLogger(OpenFileResourceInBrowserAction.class);

	public OpenFileResourceInBrowserAction() {
		super(FileResourceNode.class, OpenFileResourceInBrowserAction.class);
	}

	@Override
	protected void performAction(FileResourceNode file, AnActionEvent event) {
		Project project = event.getProject();
		// Checked before the registry is built, so no services are requested for a disposed
		// project; the action only logs at debug level and returns.
		if (DisposableUtils.isDisposed(project)) {
			LOGGER.debug("Project {} is already disposed", project);
			return;
		}
		IServiceRegistry serviceRegistry = IntellijServiceRegistry.forProjectScope(project);
		ITaskExecutor taskExecutor = serviceRegistry.getService(ITaskExecutor.class);
		taskExecutor.execute(openInBrowserTask(serviceRegistry, file));
	}

	private static OpenInBrowserTaskBase openInBrowserTask(IServiceRegistry serviceRegistry, FileResourceNode file) {
		RemoteResourceReference remoteResource = file.remoteResource();
		// A remote reference takes precedence, and the local resource is used only when none is
		// set.
		if (remoteResource != null) {
			return new OpenRemoteResourceInBrowserTask(serviceRegistry, ENotificationCause.DIRECT, remoteResource);
		} else {
			// The local file is opened as a whole, with an unspecified line range.
			return new OpenResourcesInBrowserTask(serviceRegistry, ENotificationCause.DIRECT, file.localResource(),
					IdeLineRange.unspecified(), false);
		}
	}

	@Override
	protected boolean isActionEnabled(FileResourceNode file) {
		RemoteResourceReference remoteResource = file.remoteResource();
		// Example: a node without a remote reference gives true; a node whose remote reference
		// reports isExistent() as false gives false.
		return remoteResource == null || remoteResource.isExistent();
	}

	@Override
	public @NonNull ActionUpdateThread getActionUpdateThread() {
		// Nothing here touches Swing, so updates can be evaluated on a background thread.
		return ActionUpdateThread.BGT;
	}
}
