/*
 * Opens the editor at the resource a selected finding is attached to. performAction stops quietly
 * if the project is disposed, if no navigatable can be built for the finding, or if the event has
 * no update session. Otherwise it hands navigation to the event dispatch thread through that
 * session, even though this action declares the background thread for its updates.
 */
package com.melnevo.ide.intellij.findings.actions;

import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.UpdateSession;
import com.intellij.openapi.project.Project;
import com.intellij.pom.Navigatable;
import com.melnevo.ide.commons.findings.IdeFinding;
import com.melnevo.ide.intellij.actions.SelectedItemActionBase;
import com.melnevo.ide.intellij.findings.utils.DisposableUtils;
import com.melnevo.ide.intellij.findings.utils.IntelliJIdeFindingsUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;

/** Opens the resource that the given finding is attached to in the editor. */
public class OpenFindingInEditorAction extends SelectedItemActionBase<IdeFinding> {

	private static final Logger LOGGER = LogManager.getLogger(OpenFindingInEditorAction.class);

	public OpenFindingInEditorAction() {
		super(IdeFinding.class, OpenFindingInEditorAction.class);
	}

	@Override
	protected void performAction(IdeFinding finding, AnActionEvent event) {
		// Every return path below calls traceExit, so each entry trace is matched by an exit
		// trace.
		LOGGER.traceEntry(null, finding);
		Project project = event.getProject();
		if (DisposableUtils.isDisposed(project)) {
			LOGGER.debug("Project {} is already disposed", project);
			LOGGER.traceExit();
			return;
		}

		Navigatable navigatable = IntelliJIdeFindingsUtils.createOpenFindingInEditorNavigatable(project, finding)
				.orElse(null);
		if (navigatable == null) {
			LOGGER.traceExit();
			return;
		}

		UpdateSession updateSession = event.getUpdateSession();
		if (updateSession == null) {
			LOGGER.traceExit();
			return;
		}

		LOGGER.debug("Starting EDT action");
		// The navigatable is handed to the session to run on the event dispatch thread. The action
		// itself declares BGT, and navigate(true) also asks for focus. The null return value is
		// ignored.
		updateSession.compute(this, "Open Finding in Editor", ActionUpdateThread.EDT, () -> {
			navigatable.navigate(true);
			return null;
		});
		LOGGER.traceExit();
	}

	@Override
	public @NonNull ActionUpdateThread getActionUpdateThread() {
		// Updates for this action run on a background thread, not the event dispatch thread.
		return ActionUpdateThread.BGT;
	}
}
