/*
 * Background task that blacklists one finding on its Melnevo server and, on success, schedules a
 * forced findings fetch for the finding's local resource so the findings are reloaded. The
 * constructor takes every service it needs from the registry and rejects findings without a base
 * branch. run() then looks up credentials for the finding's server URL. It builds a
 * FindingBlacklistInfo stamped with the current time and the server user name, and sends it for
 * the base branch. Both an unknown server and a failed service call end in a user notification
 * instead of an exception.
 */
package com.melnevo.ide.commons.findings.tasks;

import com.google.common.base.Preconditions;
import com.melnevo.ide.commons.client.services.IMelnevoConnectorService;
import com.melnevo.ide.commons.client.services.MelnevoConnectorUtils;
import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.ITaskExecutor;
import com.melnevo.ide.commons.plugin.services.TaskBase;
import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.ide.commons.servers.services.IServerCredentialsManager;

import java.net.URI;
import java.util.Collections;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.data.EFindingBlacklistType;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;

/**
 * Blacklists the given {@link Finding} on the server.
 */
public class BlacklistFindingTask extends TaskBase {

	private static final Logger LOGGER = LogManager.getLogger(BlacklistFindingTask.class);

	private final Finding finding;

	private final String rationale;

	private final EFindingBlacklistType type;

	private final INotificationService notificationService;

	private final IMelnevoConnectorService connectorService;

	private final IServerCredentialsManager credentialsManager;

	private final ITaskExecutor taskExecutor;
	/**
	 * Kept so that run() can hand the registry on to the FetchFindingsTask it schedules after a
	 * successful blacklist.
	 */
	private final IServiceRegistry serviceRegistry;

	public BlacklistFindingTask(IServiceRegistry serviceRegistry, Finding finding, String rationale,
			EFindingBlacklistType type) {
		super(finding, "Blacklisting finding");
		// A finding without a base branch fails here with IllegalArgumentException when the task
		// is created. run() later calls get() on the same Optional without checking it again.
		Preconditions.checkArgument(finding.getBaseBranch().isPresent(),
				"Findings need a base branch to be blacklisted!");
		this.finding = finding;
		this.rationale = rationale;
		this.type = type;
		this.serviceRegistry = serviceRegistry;
		this.notificationService = serviceRegistry.getService(INotificationService.class);
		this.connectorService = serviceRegistry.getService(IMelnevoConnectorService.class);
		this.credentialsManager = serviceRegistry.getService(IServerCredentialsManager.class);
		this.taskExecutor = serviceRegistry.getService(ITaskExecutor.class);
	}

	@Override
	protected void run() {
		LOGGER.traceEntry(null, finding, rationale, type);

		RemoteResourceReference remoteResource = finding.getRemoteResource();
		URI serverUrl = remoteResource.getServerUrl();
		// Credentials are looked up by the finding's server URL. An empty result becomes null and
		// is handled by the check below.
		NamedServerDetails serverDetails = credentialsManager.getServer(serverUrl).orElse(null);
		if (serverDetails == null) {
			LOGGER.debug("Server is unknown: {}", serverUrl);
			notificationService.showServerUrlNotFoundError(serverUrl);
			return;
		}

		try {
			// The base branch is used both to send the blacklist request and as the branch under
			// which the finding is blacklisted.
			String baseBranch = finding.getBaseBranch().get();
			FindingBlacklistInfo blacklistInfo = new FindingBlacklistInfo(finding.getId(), System.currentTimeMillis(),
					serverDetails.getUsername(), rationale, type);
			LOGGER.debug("Attempting to blacklist: {}", blacklistInfo);
			String result = connectorService.addFindingBlacklistInfo(serverDetails,
					PublicProjectId.of(remoteResource.getMelnevoProject()), baseBranch, blacklistInfo);
			// Any result other than the literal "success" falls through silently, so no refetch is
			// scheduled.
			if (result.equals("success")) {
				LOGGER.debug("Blacklisting successful.");
				// The refetch is not run inline but handed to the task executor, with cause
				// INDIRECT, for the finding's single local resource.
				taskExecutor.execute(
						FetchFindingsTask.createForceFetchTask(serviceRegistry, INotificationService.ECause.INDIRECT,
								Collections.singleton(finding.getLocalResource()), false));
			}
		} catch (ServiceCallException e) {
			LOGGER.catching(e);
			// The server state shown to the user is derived from the exception itself, with cause
			// DIRECT because the user triggered the blacklisting.
			notificationService.showConnectionError(INotificationService.ECause.DIRECT,
					URI.create(serverDetails.getUrl()), MelnevoConnectorUtils.deduceServerStateFromException(e));
		} finally {
			LOGGER.traceExit();
		}
	}

}
