/*
 * Asks the user for a rationale in a modal dialog and, on OK, hands a BlacklistFindingTask
 * carrying the finding, the rationale and the blacklist type to the task executor. Subclasses fix
 * only the dialog title and the type. The registry and executor are looked up once, when the
 * action is constructed, so the registry must already be available as an application component by
 * then.
 */
package com.melnevo.ide.intellij.findings.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.ui.DialogBuilder;
import com.intellij.openapi.ui.DialogWrapper;
import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.findings.tasks.BlacklistFindingTask;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.ITaskExecutor;
import com.melnevo.ide.intellij.actions.SelectedItemActionBase;

import javax.swing.JLabel;
import javax.swing.JTextField;

import org.solmerio.engine.service.shared.data.EFindingBlacklistType;

/**
 * Base class for actions that add {@link Finding}s to the blacklist.
 */
public class BlacklistFindingActionBase extends SelectedItemActionBase<Finding> {

	private final String dialogTitle;

	private final EFindingBlacklistType type;

	private final IServiceRegistry serviceRegistry;

	private final ITaskExecutor taskExecutor;

	public BlacklistFindingActionBase(String dialogTitle, EFindingBlacklistType type) {
		super(Finding.class);
		this.dialogTitle = dialogTitle;
		this.type = type;
		this.serviceRegistry =
				ApplicationManager.getApplication().getComponent(IServiceRegistry.class);
		taskExecutor = serviceRegistry.getService(ITaskExecutor.class);
	}

	@Override
	protected boolean isActionEnabled(Finding finding) {
		// Findings without a base branch cannot be blacklisted, so the action stays disabled for
		// them.
		return finding.getBaseBranch().isPresent();
	}

	@Override
	protected void performAction(Finding finding, AnActionEvent event) {
		JTextField rationaleTextField = new JTextField();
		rationaleTextField.setColumns(40);

		DialogBuilder dialogBuilder = new DialogBuilder();
		dialogBuilder.setTitle(dialogTitle);
		dialogBuilder.setNorthPanel(new JLabel("Rationale:")).setCenterPanel(rationaleTextField);
		dialogBuilder.setPreferredFocusComponent(rationaleTextField);
		dialogBuilder.addOkAction();
		dialogBuilder.addCancelAction();
		// show() blocks until the dialog closes; Cancel or closing the window skips the task,
		// while OK submits even an empty rationale.
		int dialogResult = dialogBuilder.show();
		if (dialogResult == DialogWrapper.OK_EXIT_CODE) {
			String rationale = rationaleTextField.getText();
			taskExecutor.execute(new BlacklistFindingTask(serviceRegistry, finding, rationale, type));
		}
	}
}
