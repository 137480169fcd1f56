/*
 * Flags a finding as a false positive on the server. It fills in the single step that the
 * blacklisting base task leaves open, while the base task handles server lookup, errors and
 * refetching.
 */
package com.melnevo.ide.commons.findings.tasks;

import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.servers.NamedServerDetails;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.service.shared.client.ServiceCallException;

/**
 * ITask class for flagging a finding as false positive via the Melnevo API.
 */
public class FlagFindingAsFalsePositiveTask extends BlacklistFindingTaskBase {

	private static final Logger LOGGER = LogManager.getLogger(FlagFindingAsFalsePositiveTask.class);

	public FlagFindingAsFalsePositiveTask(IServiceRegistry serviceRegistry, Finding finding, String rationale) {
		super(serviceRegistry, finding, rationale, "Flagging finding as false positive");
	}

	@Override
	protected boolean performBlacklistingService(NamedServerDetails serverDetails,
			RemoteResourceReference remoteResource, String baseBranch) throws ServiceCallException {
		LOGGER.traceEntry(null, serverDetails, remoteResource, baseBranch);
		// The timestamp is taken when the call is made, and the project comes from the finding's
		// remote resource.
		boolean wasSuccessful = connectorService.flagFindingAsFalsePositive(serverDetails,
				remoteResource.getMelnevoProject(), finding, System.currentTimeMillis(),
				baseBranch, rationale);
		// traceExit logs the connector's answer and returns it unchanged.
		return LOGGER.traceExit(wasSuccessful);
	}
}
