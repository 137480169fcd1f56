/*
 * Lets the user flag a selected finding by entering a rationale in a modal dialog; on OK, a task
 * built by the subclass is handed to the project's task executor. The action is offered only for
 * findings that have a base branch. Each subclass supplies the dialog title, its icon and the
 * concrete task. The rationale text, the finding and the current pre-commit preference are passed
 * to that task together.
 */
package com.melnevo.ide.intellij.findings.actions;

import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogBuilder;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.Key;
import com.melnevo.ide.commons.findings.IdeFinding;
import com.melnevo.ide.commons.findings.tasks.BlacklistFindingTaskBase;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.ITaskExecutor;
import com.melnevo.ide.intellij.IntelliJIds;
import com.melnevo.ide.intellij.UiPreferences;
import com.melnevo.ide.intellij.actions.DataKeyActionBase;
import com.melnevo.ide.intellij.findings.utils.DisposableUtils;
import com.melnevo.ide.intellij.plugin.IntellijServiceRegistry;
import com.melnevo.ide.intellij.util.ui.MessageBundles;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;

public abstract class BlacklistFindingActionBase extends DataKeyActionBase<IdeFinding> {

	private static final Logger LOGGER = LogManager.getLogger(BlacklistFindingActionBase.class);

	private final String dialogTitle;

	/**
	 * The finding is taken through the IDE_FINDING data key, so performAction receives the finding
	 * that is currently selected.
	 */
	protected BlacklistFindingActionBase(String dialogTitle, Class<?> caller, Icon icon) {
		super(IntelliJIds.DataKeys.IDE_FINDING, caller, icon);
		this.dialogTitle = dialogTitle;
	}

	/**
	 * Called only after the user confirms with OK. The rationale is the raw field text and can be
	 * empty.
	 */
	protected abstract BlacklistFindingTaskBase createBlacklistTask(IServiceRegistry serviceRegistry, IdeFinding finding,
																	String rationale, boolean usePreCommit);

	/**
	 * The finding counts as flaggable only if its base branch is present.
	 */
	@Override
	protected boolean isActionEnabled(IdeFinding data) {
		// do not allow (fp-)flagging of PRECOMMIT findings
		return data.getBaseBranch().isPresent();
	}

	@Override
	protected void performAction(IdeFinding finding, AnActionEvent event) {
		Project project = event.getProject();
		// The dialog is not shown for a disposed project, because the service lookups below would
		// then run against it.
		if (DisposableUtils.isDisposed(project)) {
			LOGGER.debug("Project {} is already disposed", project);
			return;
		}
		JTextField rationaleTextField = new JTextField();
		// Forty columns sets the preferred width of the rationale field.
		rationaleTextField.setColumns(40);
		DialogBuilder builder = new DialogBuilder();
		builder.setTitle(dialogTitle);
		builder.setNorthPanel(new JLabel(
				MessageBundles.getMessage(BlacklistFindingActionBase.class, "BlacklistFindingActionBase.rationaleLabel.text")))
				.setCenterPanel(rationaleTextField);
		// Puts the cursor in the rationale field, so the user can type as soon as the dialog
		// opens.
		builder.setPreferredFocusComponent(rationaleTextField);
		builder.addOkAction();
		builder.addCancelAction();

		// Blocks until the dialog closes. Cancel or closing the window gives a code other than OK,
		// and nothing is submitted.
		int choice = builder.show();
		if (choice == Messages.OK) {
			IServiceRegistry serviceRegistry = IntellijServiceRegistry.forProjectScope(project);
			ITaskExecutor taskExecutor = serviceRegistry.getService(ITaskExecutor.class);

			// The preference is read at the moment of confirmation, not when the action was
			// created.
			boolean usePreCommit = project.getService(UiPreferences.class).isAutomaticPreCommitAnalysisEnabled();

			taskExecutor.execute(createBlacklistTask(
					serviceRegistry,
					finding,
					rationaleTextField.getText(),
					usePreCommit
			));
		}
	}

	/**
	 * This marker is stored on each Presentation itself, so a fresh presentation starts without it
	 * and gets the reason appended once.
	 */
	private static final Key<Boolean> DISABLED_PRECOMMIT_FINDING_ITEM_HAS_REASON_PROPERTY_KEY =
			Key.create("disabledPrecommitFindingItemHasReason");

	@Override
	public void adjustDescriptionWhenItemDisabled(Presentation presentation) {
		// Only append the reason to the description once, so it does not grow each time this is called.
		if (presentation.getClientProperty(DISABLED_PRECOMMIT_FINDING_ITEM_HAS_REASON_PROPERTY_KEY) != Boolean.TRUE) {
			// For example, the description "Flag" becomes "Flag " followed by the localized
			// reason, and the marker set next stops a second append.
			presentation.setDescription(presentation.getDescription() + " " +
					MessageBundles.getMessage(BlacklistFindingActionBase.class, "BlacklistFindingActionBase.reasonForDisabledPrecommitFindingItem.text"));
			presentation.putClientProperty(DISABLED_PRECOMMIT_FINDING_ITEM_HAS_REASON_PROPERTY_KEY, Boolean.TRUE);
		}
	}

	@Override
	public @NonNull ActionUpdateThread getActionUpdateThread() {
		// Updates of this action run on the event dispatch thread.
		return ActionUpdateThread.EDT;
	}
}
