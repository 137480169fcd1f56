/*
 * Holds the shared flow for actions that open a merge or pull request in the browser. Subclasses
 * supply two hooks: the repository for the project, and the request id from the data context.
 * getSelectedMergeRequest combines them. update calls it to show or hide the action, and
 * actionPerformed calls it again to get the request to open. Opening turns the repository root
 * into a resource reference and hands an OpenMergeRequestInBrowserTask to the project's task
 * executor. If the root cannot be resolved, it shows an error balloon instead.
 */
package com.melnevo.ide.intellij.mappings.actions;

import com.intellij.notification.Notification;
import com.intellij.notification.NotificationGroup;
import com.intellij.notification.NotificationGroupManager;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.melnevo.ide.commons.mappings.tasks.OpenMergeRequestInBrowserTask;
import com.melnevo.ide.commons.model.IdeMergeRequestId;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.notification.ENotificationCause;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.ITaskExecutor;
import com.melnevo.ide.intellij.findings.utils.DisposableUtils;
import com.melnevo.ide.intellij.model.ResourceReferences;
import com.melnevo.ide.intellij.plugin.IntellijServiceRegistry;
import com.melnevo.ide.intellij.util.notification.NotificationUtils;
import com.melnevo.ide.intellij.util.ui.MessageBundleAction;
import com.melnevo.ide.intellij.util.ui.MessageBundles;

import icons.MelnevoIcons;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/** Base class for {@link AnAction}s for opening the associated merge/pull request in the browser. */
public abstract class OpenMergeRequestInBrowserActionBase extends MessageBundleAction implements DumbAware {

	private static final Logger LOGGER = LogManager.getLogger(OpenMergeRequestInBrowserActionBase.class);

	/**
	 * Pairs the local checkout root with the id of the remote request. Only
	 * getSelectedMergeRequest builds it, and only after both hooks have succeeded.
	 */
	protected static record SelectedMergeRequest(VirtualFile repositoryRoot, IdeMergeRequestId mergeRequestId) {

	}

	/**
	 * remoteRepositoryPath is the "owner/name" string the subclasses build, later combined with
	 * the request id into an IdeMergeRequestId.
	 */
	protected static record SelectedRepository(VirtualFile root, String remoteRepositoryPath) {

	}

	protected OpenMergeRequestInBrowserActionBase(Class<?> messageBundleSourceClass) {
		super(messageBundleSourceClass);
	}

	/**
	 * A null result means no repository applies to this project, which hides and disables the
	 * action.
	 */
	protected abstract @Nullable SelectedRepository doGetSelectedRepository(Project project);

	/**
	 * A null result means the context holds no request, which also hides and disables the action.
	 */
	protected abstract @Nullable String doGetRequestId(DataContext dataContext);

	@Override
	public void update(@NonNull AnActionEvent event) {
		// The action is enabled and visible only when a project, a repository and a request id are
		// all found.
		event.getPresentation().setEnabledAndVisible(getSelectedMergeRequest(event) != null);
	}

	@Override
	public void actionPerformed(@NonNull AnActionEvent event) {
		@Nullable SelectedMergeRequest mergeRequest = getSelectedMergeRequest(event);
		// A null selection makes the action do nothing.
		if (mergeRequest != null) {
			openInBrowser(mergeRequest, event);
		}
	}

	/**
	 * Checks run in order: project, then repository, then request id. So doGetRequestId is called
	 * only once a repository has been found.
	 */
	private @Nullable SelectedMergeRequest getSelectedMergeRequest(AnActionEvent event) {
		Project project = event.getProject();
		if (project == null) {
			return null;
		}

		SelectedRepository selectedRepository = doGetSelectedRepository(project);
		if (selectedRepository == null) {
			return null;
		}

		String requestId = doGetRequestId(event.getDataContext());
		if (requestId == null) {
			return null;
		}
		return new SelectedMergeRequest(
				selectedRepository.root(),
				new IdeMergeRequestId(selectedRepository.remoteRepositoryPath(), requestId));
	}

	private void openInBrowser(SelectedMergeRequest mergeRequest, AnActionEvent event) {
		LOGGER.traceEntry(null, mergeRequest);
		Project project = event.getProject();
		// Stops before any service lookup or notification when the project is already disposed.
		if (DisposableUtils.isDisposed(project)) {
			LOGGER.debug("Project {} is already disposed", project);
			LOGGER.traceExit();
			return;
		}

		// If the checkout root has no resource reference, the user gets an error balloon rather
		// than a silent no-op.
		Optional<ResourceReference> checkoutRoot = ResourceReferences.fromVirtualFile(mergeRequest.repositoryRoot());
		if (checkoutRoot.isEmpty()) {
			LOGGER.debug("Could not find resource reference for virtual file {}", mergeRequest.repositoryRoot().getUrl());
			showCannotResolveBalloon(project);
			LOGGER.traceExit();
			return;
		}

		// Services come from the project scope, so the task runs on that project's executor.
		IServiceRegistry serviceRegistry = IntellijServiceRegistry.forProjectScope(project);
		ITaskExecutor taskExecutor = serviceRegistry.getService(ITaskExecutor.class);
		taskExecutor.execute(
				createOpenMergeRequestTask(serviceRegistry, checkoutRoot.get(), mergeRequest.mergeRequestId()));
		LOGGER.traceExit();
	}

	private static OpenMergeRequestInBrowserTask createOpenMergeRequestTask(
			IServiceRegistry serviceRegistry,
			ResourceReference checkoutRoot,
			IdeMergeRequestId mergeRequestId) {
		// The task is created with the DIRECT notification cause, as the other open-in-browser
		// actions here do.
		return new OpenMergeRequestInBrowserTask(serviceRegistry, ENotificationCause.DIRECT, checkoutRoot,
				mergeRequestId);
	}

	private void showCannotResolveBalloon(Project project) {
		// The prefix is the runtime subclass name, so title and content keys look like
		// "OpenGitLabMergeRequestInBrowserAction.cannotResolve.title", and each subclass supplies
		// its own text.
		String keyPrefix = getClass().getSimpleName();
		NotificationGroup notificationGroup = NotificationGroupManager.getInstance().getNotificationGroup(
				"com.melnevo.ide.intellij.notificationGroups.OpenMergeRequestInBrowserFailed");
		Notification notification = NotificationUtils.createNotification(
				notificationGroup,
				NotificationType.ERROR,
				MelnevoIcons.Notifications.ERROR,
				notificationGroup.getDisplayId(),
				// The group label is shared by all subclasses, so it is looked up for this base class: a
				// lookup for the subclass would fail the key's class-name prefix check.
				MessageBundles.getMessage(OpenMergeRequestInBrowserActionBase.class,
						OpenMergeRequestInBrowserActionBase.class.getSimpleName() + ".cannotResolve.notificationGroup"),
				MessageBundles.getMessage(getClass(), keyPrefix + ".cannotResolve.title"),
				MessageBundles.getMessage(getClass(), keyPrefix + ".cannotResolve.content")
		);
		notification.notify(project);
	}

	@Override
	public @NonNull ActionUpdateThread getActionUpdateThread() {
		// BGT makes update run off the event dispatch thread, so both hooks are called from a
		// background thread.
		return ActionUpdateThread.BGT;
	}
}
