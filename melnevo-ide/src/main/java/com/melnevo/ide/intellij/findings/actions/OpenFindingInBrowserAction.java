/*
 * Opens the finding supplied through the IDE_FINDING data key in the browser by scheduling an
 * OpenFindingInBrowserTask on the project's task executor. performAction stops if the project is
 * disposed, then resolves the executor from the project-scoped service registry and passes that
 * same registry into the task. Trace logging wraps the method, and traceExit is called both on the
 * early return and on the normal path, so each logged entry is paired with an exit.
 */
package com.melnevo.ide.intellij.findings.actions;

import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.melnevo.ide.commons.findings.IdeFinding;
import com.melnevo.ide.commons.findings.tasks.OpenFindingInBrowserTask;
import com.melnevo.ide.commons.notification.ENotificationCause;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.ITaskExecutor;
import com.melnevo.ide.intellij.IntelliJIds;
import com.melnevo.ide.intellij.actions.DataKeyActionBase;
import com.melnevo.ide.intellij.findings.utils.DisposableUtils;
import com.melnevo.ide.intellij.plugin.IntellijServiceRegistry;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;

/** Opens the corresponding finding in the browser. */
public class OpenFindingInBrowserAction extends DataKeyActionBase<IdeFinding> implements DumbAware {

	private static final Logger LOGGER = LogManager.getLogger(OpenFindingInBrowserAction.class);

	public OpenFindingInBrowserAction() {
		super(IntelliJIds.DataKeys.IDE_FINDING, OpenFindingInBrowserAction.class);
	}

	@Override
	protected void performAction(IdeFinding finding, AnActionEvent event) {
		LOGGER.traceEntry(null, finding);
		Project project = event.getProject();
		if (DisposableUtils.isDisposed(project)) {
			LOGGER.debug("Project {} is already disposed", project);
			// Without this call the early return would leave the traced entry without a matching
			// exit.
			LOGGER.traceExit();
			return;
		}
		IServiceRegistry serviceRegistry = IntellijServiceRegistry.forProjectScope(project);
		ITaskExecutor taskExecutor = serviceRegistry.getService(ITaskExecutor.class);
		// The task gets the same DIRECT cause that the other browser actions in this package use.
		taskExecutor.execute(new OpenFindingInBrowserTask(serviceRegistry, ENotificationCause.DIRECT, finding));
		LOGGER.traceExit();
	}

	@Override
	public @NonNull ActionUpdateThread getActionUpdateThread() {
		return ActionUpdateThread.BGT;
	}
}
