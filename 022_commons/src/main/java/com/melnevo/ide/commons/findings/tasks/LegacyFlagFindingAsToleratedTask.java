/*
 * Flags a finding as tolerated through the connector, as the step required by
 * LegacyBlacklistFindingTaskBase.
 */
package com.melnevo.ide.commons.findings.tasks;

import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.servers.NamedServerDetails;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.service.shared.client.ServiceCallException;

public class LegacyFlagFindingAsToleratedTask extends LegacyBlacklistFindingTaskBase {

	private static final Logger LOGGER = LogManager.getLogger(LegacyFlagFindingAsToleratedTask.class);

	public LegacyFlagFindingAsToleratedTask(IServiceRegistry serviceRegistry, Finding finding, String rationale) {
		// Only the registry, finding and rationale are passed on; no task label is given here.
		super(serviceRegistry, finding, rationale);
	}

	@Override
	protected boolean performBlacklistingService(NamedServerDetails serverDetails,
			RemoteResourceReference remoteResource, String baseBranch) throws ServiceCallException {
		LOGGER.traceEntry(null, serverDetails, remoteResource, baseBranch);
		// Calls flagFindingAsTolerated with the finding's project, the current time, the given
		// base branch and the stored rationale.
		boolean wasSuccessful = connectorService.flagFindingAsTolerated(serverDetails,
				remoteResource.getMelnevoProject(), finding, System.currentTimeMillis(),
				baseBranch, rationale);
		// The connector's boolean is logged on exit and returned as is.
		return LOGGER.traceExit(wasSuccessful);
	}
}
