package com.melnevo.ide.commons.findings.tasks;

import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.client.exceptions.RationaleRequiredException;
import com.melnevo.ide.commons.findings.IdeFinding;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.servers.MelnevoConnectionDetails;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Task that flags a finding as a false positive in Melnevo. */
public class FlagFindingAsFalsePositiveTask extends BlacklistFindingTaskBase {
	private static final Logger LOGGER = LogManager.getLogger(FlagFindingAsFalsePositiveTask.class);

	/**
	 * Creates the task. With {@code usePreCommit}, the findings are fetched again in pre-commit mode once the
	 * finding has been flagged.
	 */
	public FlagFindingAsFalsePositiveTask(IServiceRegistry serviceRegistry, IdeFinding finding, String rationale,
			boolean usePreCommit) {
		// Passes the label shown for this task to the base class, which also requires the finding
		// to have a base branch.
		super(serviceRegistry, finding, rationale, "Marking finding as false positive", usePreCommit);
	}

	@Override
	protected boolean performBlacklisting(MelnevoConnectionDetails connectionDetails,
			RemoteResourceReference remoteResource, String branch)
			throws NetworkExceptionBase, RationaleRequiredException {
		LOGGER.traceEntry(null, connectionDetails, remoteResource, branch);

		// The timestamp is taken on the client when the request is made, in milliseconds since the
		// epoch.
		boolean wasSuccessful = connectorService.flagFindingAsFalsePositive(connectionDetails,
				remoteResource.getMelnevoProject(), finding.getId(), System.currentTimeMillis(), branch, rationale);

		// traceExit returns its argument, so the result is both logged and returned.
		return LOGGER.traceExit(wasSuccessful);
	}
}
