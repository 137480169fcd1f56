package com.melnevo.ide.commons.precommit.services;

import com.melnevo.ide.commons.precommit.LegacyPreCommitResult;
import com.melnevo.ide.commons.precommit.TargetSlot;

/** Is told by the {@link IPreCommitResultsStore} when the analysis of a slot starts and finishes. */
public interface IPreCommitResultsListener {

	/** Called when a new analysis of the slot starts (its earlier results are dropped). */
	void preCommitAnalysisStarted(TargetSlot slot);

	/** Called when results for the slot are stored. */
	void preCommitAnalysisFinished(TargetSlot slot, LegacyPreCommitResult result);
}
