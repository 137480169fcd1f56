package com.melnevo.ide.commons.findings.tasks;

import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.findings.IdeFinding;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.servers.AuthenticationInfo;

import java.net.URI;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Task that flags a finding as a false positive in Melnevo. */
public class FlagFindingAsFalsePositiveTask extends BlacklistFindingTaskBase {
	private static final Logger LOGGER = LogManager.getLogger(FlagFindingAsFalsePositiveTask.class);

	public FlagFindingAsFalsePositiveTask(IServiceRegistry serviceRegistry, IdeFinding finding, String rationale) {
		// Passes the label shown for this task to the base class, which also requires the finding
		// to have a base branch.
		super(serviceRegistry, finding, rationale, "Marking finding as false positive");
	}

	@Override
	protected boolean performBlacklisting(URI server, AuthenticationInfo authenticationInfo,
			RemoteResourceReference remoteResource, String baseBranch) throws NetworkExceptionBase {
		LOGGER.traceEntry(null, new Object[] { server, authenticationInfo, remoteResource, baseBranch });

		// The timestamp is taken on the client when the request is made, in milliseconds since the
		// epoch.
		boolean wasSuccessful = connectorService.flagFindingAsFalsePositive(server, authenticationInfo,
				remoteResource.getMelnevoProject(), finding, System.currentTimeMillis(),
				baseBranch, rationale);

		// traceExit returns its argument, so the result is both logged and returned.
		return LOGGER.traceExit(wasSuccessful);
	}
}
