/*
 * A blacklist action that flags the selected finding as a false positive. It fills in the dialog
 * title and icon for the shared rationale dialog and creates a false-positive task from the
 * confirmed input.
 */
package com.melnevo.ide.intellij.findings.actions;

import com.intellij.openapi.project.DumbAware;
import com.melnevo.ide.commons.findings.IdeFinding;
import com.melnevo.ide.commons.findings.tasks.BlacklistFindingTaskBase;
import com.melnevo.ide.commons.findings.tasks.FlagFindingAsFalsePositiveTask;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.intellij.util.ui.MessageBundles;

import icons.MelnevoIcons;

/**
 * DumbAware keeps the action available while the IDE is indexing.
 */
public class FlagFindingAsFalsePositiveAction extends BlacklistFindingActionBase implements DumbAware {

	public FlagFindingAsFalsePositiveAction() {
		super(MessageBundles.getMessage(FlagFindingAsFalsePositiveAction.class, "FlagFindingAsFalsePositiveAction.dialog.title"),
				FlagFindingAsFalsePositiveAction.class, MelnevoIcons.Actions.FLAG_FINDING_AS_FALSE_POSITIVE);
	}

	@Override
	protected BlacklistFindingTaskBase createBlacklistTask(IServiceRegistry serviceRegistry, IdeFinding finding,
														   String rationale, boolean usePreCommit) {
		// The rationale and pre-commit flag are passed through exactly as the base class collected
		// them.
		return new FlagFindingAsFalsePositiveTask(serviceRegistry, finding, rationale, usePreCommit);
	}
}
