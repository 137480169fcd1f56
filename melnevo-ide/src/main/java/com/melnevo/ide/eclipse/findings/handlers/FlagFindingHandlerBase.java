package com.melnevo.ide.eclipse.findings.handlers;

import com.melnevo.ide.commons.findings.IdeFinding;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.ITaskExecutor;
import com.melnevo.ide.commons.plugin.services.TaskBase;
import com.melnevo.ide.eclipse.IUiPreferences;
import com.melnevo.ide.eclipse.plugin.EclipseServiceRegistry;
import javax.inject.Named;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

/** Base of the e4 handlers that flag the selected finding: asks for a rationale and runs the flagging task. */
abstract class FlagFindingHandlerBase {

	private final String dialogTitle;

	/** Constructor. */
	protected FlagFindingHandlerBase(String dialogTitle) {
		this.dialogTitle = dialogTitle;
	}

	/** Whether the selection is a finding that can be flagged, i.e. one with a base branch. */
	@CanExecute
	public boolean canExecute(@Optional @Named(IServiceConstants.ACTIVE_SELECTION) Object selection) {
		return selection instanceof IdeFinding finding && finding.getBaseBranch().isPresent();
	}

	/** Asks for the rationale and flags the finding. */
	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_SELECTION) IdeFinding finding,
			@Optional @Named(IServiceConstants.ACTIVE_SHELL) Shell shell) {
		InputDialog dialog = new InputDialog(shell, dialogTitle, "Rationale for '" + finding.getMessage() + "':", "",
				null);
		if (dialog.open() != Window.OK) {
			return;
		}
		IServiceRegistry serviceRegistry = EclipseServiceRegistry.getInstance();
		serviceRegistry.getService(ITaskExecutor.class).execute(createTask(serviceRegistry, finding,
				dialog.getValue(), IUiPreferences.getInstance().isAutomaticPreCommitAnalysisEnabled()));
	}

	/** Creates the flagging task. */
	protected abstract TaskBase<?> createTask(IServiceRegistry serviceRegistry, IdeFinding finding, String rationale,
			boolean usePreCommit);
}
