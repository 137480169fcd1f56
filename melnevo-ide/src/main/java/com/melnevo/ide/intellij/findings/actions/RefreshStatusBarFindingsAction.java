/*
 * Re-fetches findings for one selected resource reference by scheduling a FetchFindingsTask on the
 * project's task executor. performAction stops if the project is disposed, then reads the
 * UiPreferences service to decide whether the fetch uses the pre-commit branch, and builds a task
 * for a single-element resource set. The base class supplies the selected ResourceReference, and
 * updates run on a background thread.
 */
package com.melnevo.ide.intellij.findings.actions;

import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.melnevo.ide.commons.findings.tasks.FetchFindingsTask;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.notification.ENotificationCause;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.ITaskExecutor;
import com.melnevo.ide.intellij.UiPreferences;
import com.melnevo.ide.intellij.actions.SelectedItemActionBase;
import com.melnevo.ide.intellij.findings.utils.DisposableUtils;
import com.melnevo.ide.intellij.plugin.IntellijServiceRegistry;

import java.util.Collections;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;

/** Fetches the findings for the selected resource. */
public class RefreshStatusBarFindingsAction extends SelectedItemActionBase<ResourceReference> {

	private static final Logger LOGGER = LogManager.getLogger(RefreshStatusBarFindingsAction.class);

	public RefreshStatusBarFindingsAction() {
		super(ResourceReference.class, RefreshStatusBarFindingsAction.class);
	}

	@Override
	protected void performAction(@NonNull ResourceReference resource, @NonNull AnActionEvent event) {
		Project project = event.getProject();
		if (DisposableUtils.isDisposed(project)) {
			LOGGER.debug("Project {} is already disposed", project);
			return;
		}

		UiPreferences uiPreferences = project.getService(UiPreferences.class);

		// The preference is read on each invocation, so a changed setting takes effect on the next
		// fetch without recreating the action.
		boolean usePreCommitBranch = uiPreferences.isAutomaticPreCommitAnalysisEnabled();

		IServiceRegistry serviceRegistry = IntellijServiceRegistry.forProjectScope(project);
		ITaskExecutor taskExecutor = serviceRegistry.getService(ITaskExecutor.class);
		// createFetchTask takes a collection, so the one selected resource is wrapped in an
		// immutable singleton set.
		taskExecutor.execute(FetchFindingsTask.createFetchTask(serviceRegistry, ENotificationCause.DIRECT,
				Collections.singleton(resource), usePreCommitBranch));
	}

	@Override
	public @NonNull ActionUpdateThread getActionUpdateThread() {
		return ActionUpdateThread.BGT;
	}
}
