/*
 * Flags a finding as tolerated. It uses the same dialog flow from the base class and differs only
 * in its title and the task it creates.
 */
package com.melnevo.ide.eclipse.findings.handlers;

import com.melnevo.ide.commons.findings.IdeFinding;
import com.melnevo.ide.commons.findings.tasks.FlagFindingAsToleratedTask;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.TaskBase;

/** Flags the selected finding as tolerated. */
public class FlagFindingAsToleratedHandler extends FlagFindingHandlerBase {

	/** Constructor. */
	public FlagFindingAsToleratedHandler() {
		super("Flag as Tolerated");
	}

	@Override
	protected TaskBase<?> createTask(IServiceRegistry serviceRegistry, IdeFinding finding, String rationale,
			boolean usePreCommit) {
		// The base class derives usePreCommit from the automatic pre-commit analysis preference.
		return new FlagFindingAsToleratedTask(serviceRegistry, finding, rationale, usePreCommit);
	}
}
