/*
 * Blacklist action that files the selected finding as tolerated, with its own rationale dialog
 * title.
 */
package com.melnevo.ide.intellij.findings.actions;

import org.solmerio.engine.service.shared.data.EFindingBlacklistType;

/**
 * Tolerates a finding.
 */
public class FlagFindingAsToleratedAction extends BlacklistFindingActionBase {

	public FlagFindingAsToleratedAction() {
		super("Flag as Tolerated", EFindingBlacklistType.TOLERATION);
	}

}
