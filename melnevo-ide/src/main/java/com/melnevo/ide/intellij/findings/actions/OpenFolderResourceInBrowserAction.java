/*
 * Opens a selected folder node in the browser by scheduling an OpenResourcesInBrowserTask for the
 * folder's local resource. performAction stops if the project is disposed, then gets the task
 * executor from the project-scoped registry and hands it the task. Unlike the file action, a
 * folder has no remote-resource branch and no enablement override, so only the local resource is
 * ever opened.
 */
package com.melnevo.ide.intellij.findings.actions;

import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.melnevo.ide.commons.findings.IdeLineRange;
import com.melnevo.ide.commons.findings.ui.FolderResourceNode;
import com.melnevo.ide.commons.mappings.tasks.OpenResourcesInBrowserTask;
import com.melnevo.ide.commons.notification.ENotificationCause;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.ITaskExecutor;
import com.melnevo.ide.intellij.actions.SelectedItemActionBase;
import com.melnevo.ide.intellij.findings.utils.DisposableUtils;
import com.melnevo.ide.intellij.plugin.IntellijServiceRegistry;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;

/** Opens the corresponding folder in the browser. */
public class OpenFolderResourceInBrowserAction extends SelectedItemActionBase<FolderResourceNode> implements DumbAware {

	private static final Logger LOGGER = LogManager.getLogger(OpenFolderResourceInBrowserAction.class);

	public OpenFolderResourceInBrowserAction() {
		super(FolderResourceNode.class, OpenFolderResourceInBrowserAction.class);
	}

	@Override
	protected void performAction(FolderResourceNode folder, AnActionEvent event) {
		Project project = event.getProject();
		// Checked before the registry is built, so no services are requested for a disposed
		// project.
		if (DisposableUtils.isDisposed(project)) {
			LOGGER.debug("Project {} is already disposed", project);
			return;
		}
		IServiceRegistry serviceRegistry = IntellijServiceRegistry.forProjectScope(project);
		ITaskExecutor taskExecutor = serviceRegistry.getService(ITaskExecutor.class);
		// The folder is opened as a whole: an unspecified line range and the same false flag as
		// the local branch of the file action.
		taskExecutor.execute(new OpenResourcesInBrowserTask(serviceRegistry, ENotificationCause.DIRECT,
				folder.localResource(), IdeLineRange.unspecified(), false));
	}

	@Override
	public @NonNull ActionUpdateThread getActionUpdateThread() {
		// Updates run on a background thread because no Swing state is read here.
		return ActionUpdateThread.BGT;
	}
}
