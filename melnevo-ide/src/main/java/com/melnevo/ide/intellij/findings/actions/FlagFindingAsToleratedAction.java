/*
 * A blacklist action that flags the selected finding as tolerated. It supplies its own dialog
 * title and icon, and builds a tolerated-flag task once the user confirms a rationale.
 */
package com.melnevo.ide.intellij.findings.actions;

import com.intellij.openapi.project.DumbAware;
import com.melnevo.ide.commons.findings.IdeFinding;
import com.melnevo.ide.commons.findings.tasks.BlacklistFindingTaskBase;
import com.melnevo.ide.commons.findings.tasks.FlagFindingAsToleratedTask;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.intellij.util.ui.MessageBundles;

import icons.MelnevoIcons;

/**
 * DumbAware means the action stays usable during indexing.
 */
public class FlagFindingAsToleratedAction extends BlacklistFindingActionBase implements DumbAware {

	public FlagFindingAsToleratedAction() {
		super(MessageBundles.getMessage(FlagFindingAsToleratedAction.class, "FlagFindingAsToleratedAction.dialog.title"),
				FlagFindingAsToleratedAction.class, MelnevoIcons.Actions.FLAG_FINDING_AS_TOLERATED);
	}

	@Override
	protected BlacklistFindingTaskBase createBlacklistTask(IServiceRegistry serviceRegistry, IdeFinding finding,
														   String rationale, boolean usePreCommit) {
		// The finding, rationale and pre-commit flag come unchanged from the base class's dialog
		// flow.
		return new FlagFindingAsToleratedTask(serviceRegistry, finding, rationale, usePreCommit);
	}
}
