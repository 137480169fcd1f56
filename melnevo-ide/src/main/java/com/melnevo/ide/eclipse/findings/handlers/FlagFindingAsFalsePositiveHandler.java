/*
 * Flags a finding as a false positive. The base class opens the rationale dialog under the title
 * passed here, then calls createTask with the rationale the user entered.
 */
package com.melnevo.ide.eclipse.findings.handlers;

import com.melnevo.ide.commons.findings.IdeFinding;
import com.melnevo.ide.commons.findings.tasks.FlagFindingAsFalsePositiveTask;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.TaskBase;

/** Flags the selected finding as false positive. */
public class FlagFindingAsFalsePositiveHandler extends FlagFindingHandlerBase {

	/** Constructor. */
	public FlagFindingAsFalsePositiveHandler() {
		super("Flag as False Positive");
	}

	@Override
	protected TaskBase<?> createTask(IServiceRegistry serviceRegistry, IdeFinding finding, String rationale,
			boolean usePreCommit) {
		// The task gets the user's rationale and the usePreCommit flag that the base class reads
		// from the preferences.
		return new FlagFindingAsFalsePositiveTask(serviceRegistry, finding, rationale, usePreCommit);
	}
}
