/*
 * Starts a pre-commit upload in two steps that run on the task executor. First, the selected files
 * are wrapped as IntellijResource objects and passed to a CollectUploadItemsTask, whose callback
 * is wrapped by TasksCallbacks.invokedLater. On success, the StagingDialog lets the user choose
 * items, and one UploadUploadItemsTask is queued for each target that stays selected. On error, a
 * balloon notification is shown. Subclasses change which files are used and whether non-Melnevo
 * resources make collection fail.
 */
package com.melnevo.ide.intellij.precommit.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.WindowManager;
import com.melnevo.ide.commons.model.IPhysicalResource;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.ITaskCallback;
import com.melnevo.ide.commons.plugin.services.ITaskExecutor;
import com.melnevo.ide.commons.precommit.PreCommitSession;
import com.melnevo.ide.commons.precommit.UploadItem;
import com.melnevo.ide.commons.precommit.UploadTarget;
import com.melnevo.ide.commons.precommit.tasks.CollectUploadItemsTask;
import com.melnevo.ide.commons.precommit.tasks.UploadUploadItemsTask;
import com.melnevo.ide.intellij.model.IntellijResource;
import com.melnevo.ide.intellij.notification.util.NotificationUtils;
import com.melnevo.ide.intellij.plugin.util.TasksCallbacks;
import com.melnevo.ide.intellij.precommit.staging.StagingDialog;

import java.awt.Component;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Action which uploads the selected files to the
 * Melnevo pre-commit web endpoint ({@link com.melnevo.ide.commons.precommit.UploadTarget}).
 */
public class UploadForPreCommitAction extends AnAction
{

	private static final Logger LOGGER = LogManager.getLogger(UploadForPreCommitAction.class);
	private final IServiceRegistry serviceRegistry;
	private final ITaskExecutor taskExecutor;
	/**
	 * Looks up the registry and the executor once, when the action is created, so every invocation
	 * of this instance uses the same services.
	 */
	public UploadForPreCommitAction() {
		serviceRegistry = ApplicationManager.getApplication().getComponent(IServiceRegistry.class);
		taskExecutor = serviceRegistry.getService(ITaskExecutor.class);
	}

	/**
	 * Subclasses can override this to provide other selected resources.
	 */
	protected List<VirtualFile> getSelectedResources(@NotNull AnActionEvent e) {
		// Without a selection the data lookup gives null, which selects no files.
		return Arrays.asList(Objects.requireNonNullElse(e.getData(CommonDataKeys.VIRTUAL_FILE_ARRAY),
				new VirtualFile[0]));
	}

	/**
	 * Whether selected resources that do not resolve to Melnevo resources
	 * cause an exception to be thrown. Subclasses can override this.
	 */
	protected boolean isFailOnNonMelnevoResource() {
		return true;
	}

	@Override
	public void actionPerformed(@NotNull AnActionEvent event) {
		Project project = event.getProject();
		// Collected in a set, so resources that compare equal are passed on only once.
		HashSet<IPhysicalResource> resourceSet = new HashSet<>();
		List<VirtualFile> selectedResources =
				getSelectedResources(event);
		for (VirtualFile selectedResource : selectedResources) {
			IPhysicalResource resource = new IntellijResource(selectedResource, project);
			resourceSet.add(resource);
		}

		// Collection runs through the executor, not on the calling thread; the dialog and any
		// uploads happen only from the success callback.
		CollectUploadItemsTask createPreCommitSessionTask = new CollectUploadItemsTask(serviceRegistry, resourceSet,
																					   isFailOnNonMelnevoResource(),
																					   TasksCallbacks.invokedLater(
																							   new ITaskCallback<PreCommitSession>() {
								@Override
								public void success(PreCommitSession session) {
									// The dialog is parented to the window suggested for this
									// project, so it opens over that project's frame.
									Component parentWindow = WindowManager.getInstance().suggestParentWindow(project);
									showDialogAndStartUploads(new StagingDialog(parentWindow, session));
								}

								@Override
								public void error(Throwable exception) {
									// Collection failed, so no dialog opens and nothing is
									// uploaded; the user sees only the exception's localized
									// message.
									NotificationUtils.displayErrorBalloonNotification(
											"Failed to Collect Changes for Pre-Commit Analysis",
											exception.getLocalizedMessage(), null);
								}
							}));

		taskExecutor.execute(createPreCommitSessionTask);
	}

	private void showDialogAndStartUploads(StagingDialog stagingDialog) {
		LOGGER.debug("Opening pre-commit staging dialog");
		// The exit code and the selection are read only after show returns.
		stagingDialog.show();
		LOGGER.debug("Pre-commit staging dialog closed with exit code {}", stagingDialog.getExitCode());

		// Cancel or close discards the selection and starts no upload.
		if (!stagingDialog.isOK()) {
			return;
		}

		PreCommitSession filteredSession = stagingDialog.getResultAsSession();
		// The session holds only targets that had at least one checked item, and each target gets
		// its own task with just its checked items. For example, two targets give two separate
		// tasks.
		for (UploadTarget uploadTarget : filteredSession.getUploadTargets()) {
			Collection<UploadItem> uploadItems = filteredSession.getUploadItems(uploadTarget);
			UploadUploadItemsTask uploadUploadItemsTask = new UploadUploadItemsTask(serviceRegistry, uploadTarget,
																					uploadItems);
			taskExecutor.execute(uploadUploadItemsTask);
		}
	}
}
