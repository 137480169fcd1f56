package com.melnevo.ide.intellij.findings.actions;

import org.solmerio.engine.service.shared.data.EFindingBlacklistType;

/**
 * Flags a finding as a false positive.
 */
public class FlagFindingAsFalsePositiveAction extends BlacklistFindingActionBase {

	public FlagFindingAsFalsePositiveAction() {
		// Only the dialog title and blacklist type differ from the shared base flow.
		super("Flag as False Positive", EFindingBlacklistType.FALSE_POSITIVE);
	}

}
