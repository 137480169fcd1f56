/*
 * For the selected finding, brings up the "Check Descriptions" tool window and then submits a task
 * that fetches that finding's check description. A disposed project or a tool window that cannot
 * be found ends the action early, with only a debug log and no task. Every path out of the method
 * closes the entry trace with a matching trace exit.
 */
package com.melnevo.ide.intellij.findings.actions;

import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;
import com.melnevo.ide.commons.findings.IdeFinding;
import com.melnevo.ide.commons.findings.tasks.FetchCheckDescriptionTask;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.ITaskExecutor;
import com.melnevo.ide.intellij.IntelliJIds;
import com.melnevo.ide.intellij.actions.DataKeyActionBase;
import com.melnevo.ide.intellij.findings.utils.DisposableUtils;
import com.melnevo.ide.intellij.plugin.IntellijServiceRegistry;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;

public class OpenCheckDescriptionAction extends DataKeyActionBase<IdeFinding> implements DumbAware {

	private static final Logger LOGGER = LogManager.getLogger(OpenCheckDescriptionAction.class);

	public OpenCheckDescriptionAction() {
		// The finding is read through the IDE_FINDING data key, as in the blacklist actions.
		super(IntelliJIds.DataKeys.IDE_FINDING, OpenCheckDescriptionAction.class);
	}

	@Override
	protected void performAction(IdeFinding finding, AnActionEvent event) {
		// Each early return below calls traceExit before leaving, to keep the trace entries and
		// exits paired.
		LOGGER.traceEntry(null, finding);
		Project project = event.getProject();
		if (DisposableUtils.isDisposed(project)) {
			LOGGER.debug("Project {} is already disposed", project);
			LOGGER.traceExit();
			return;
		}

		// The lookup is by display id, so the id must match the id under which the tool window is
		// registered, or the method stops here.
		ToolWindow toolWindow = ToolWindowManager.getInstance(project).getToolWindow("Check Descriptions");
		if (toolWindow == null) {
			LOGGER.debug("The Check Descriptions tool window has not been properly registered");
			LOGGER.traceExit();
			return;
		}
		// The window is activated before the fetch is submitted, so it is already visible while
		// the description loads. Null means no callback runs after activation.
		toolWindow.activate(null);

		IServiceRegistry serviceRegistry = IntellijServiceRegistry.forProjectScope(project);
		ITaskExecutor taskExecutor = serviceRegistry.getService(ITaskExecutor.class);
		// The fetch runs through the project's task executor, not on this thread.
		taskExecutor.execute(new FetchCheckDescriptionTask(serviceRegistry, finding));
		LOGGER.traceExit();
	}

	@Override
	public @NonNull ActionUpdateThread getActionUpdateThread() {
		// Action updates are performed on the event dispatch thread.
		return ActionUpdateThread.EDT;
	}
}
