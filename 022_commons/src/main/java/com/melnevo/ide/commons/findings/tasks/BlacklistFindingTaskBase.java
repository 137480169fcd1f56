/*
 * Flags one finding on the server and refreshes findings when the server reports a change.
 * Subclasses supply performBlacklistingService. run resolves the server from the finding's remote
 * URL, passes the base branch checked at construction, and on a true result queues a forced
 * findings fetch for the finding's local resource. An unknown server or a ServiceCallException
 * ends the task with a direct notification instead.
 */
package com.melnevo.ide.commons.findings.tasks;

import com.google.common.base.Preconditions;
import com.melnevo.ide.commons.client.services.IMelnevoConnectorService;
import com.melnevo.ide.commons.client.services.MelnevoConnectorUtils;
import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.notification.ENotificationCause;
import com.melnevo.ide.commons.notification.Notifications;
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
import org.solmerio.engine.service.shared.client.ServiceCallException;

/**
 * Abstract ITask class for blacklisting a finding via the Melnevo API. Will require the given finding to have a base
 * branch, which is passed on to the blacklisting service.
 */
public abstract class BlacklistFindingTaskBase extends TaskBase {

	private static final Logger LOGGER = LogManager.getLogger(BlacklistFindingTaskBase.class);

	protected final Finding finding;
	protected final String rationale;
	protected final IMelnevoConnectorService connectorService;

	private final INotificationService notificationService;
	private final IServerCredentialsManager credentialsManager;
	private final ITaskExecutor taskExecutor;

	/**
	 * Kept, beyond the services looked up from it, because the follow-up FetchFindingsTask is
	 * built from the registry.
	 */
	private final IServiceRegistry serviceRegistry;

	protected BlacklistFindingTaskBase(IServiceRegistry serviceRegistry, Finding finding, String rationale,
			String label) {
		super(finding, label);
		// Rejecting findings without a base branch here, with an IllegalArgumentException, is what
		// lets run call get() on the Optional without a check.
		Preconditions.checkArgument(finding.getBaseBranch().isPresent(),
				"Findings need a base branch to be blacklisted!");
		this.finding = finding;
		this.rationale = rationale;
		this.serviceRegistry = serviceRegistry;

		// Services are looked up once, when the task is created, and reused by run.
		this.notificationService = serviceRegistry.getService(INotificationService.class);
		this.connectorService = serviceRegistry.getService(IMelnevoConnectorService.class);
		this.credentialsManager = serviceRegistry.getService(IServerCredentialsManager.class);
		this.taskExecutor = serviceRegistry.getService(ITaskExecutor.class);
	}

	/**
	 * run treats true as a server-side change that needs a refetch; a ServiceCallException thrown
	 * here is caught and reported by run.
	 */
	protected abstract boolean performBlacklistingService(NamedServerDetails serverDetails,
			RemoteResourceReference remoteResource, String baseBranch) throws ServiceCallException;

	@Override
	protected void run() {
		LOGGER.traceEntry(null, finding, rationale);
		RemoteResourceReference remoteResource = finding.getRemoteResource();
		URI serverUrl = remoteResource.getServerUrl();
		// An unknown URL yields null, so the task reports the missing server and stops before any
		// service call.
		NamedServerDetails serverDetails = credentialsManager.getServer(serverUrl).orElse(null);
		if (serverDetails == null) {
			LOGGER.debug("Server is unknown: {}", serverUrl);
			notificationService.reportNotification(ENotificationCause.DIRECT,
					Notifications.serverUrlNotFound(serverUrl));
			return;
		}
		String baseBranch = finding.getBaseBranch().get();

		try {
			LOGGER.debug("Attempting to blacklist: {}", finding.getId());
			boolean wasSuccessfullyBlacklisted = performBlacklistingService(serverDetails, remoteResource, baseBranch);
			//If something changed on the server, we should fetch again to get the updated findings from the
			//server for the resource
			if (wasSuccessfullyBlacklisted) {
				LOGGER.debug("Blacklisting successful.");
				// Only the finding's own local resource is refetched, with an INDIRECT cause; a
				// false result skips the refetch entirely.
				taskExecutor.execute(FetchFindingsTask.createForceFetchTask(serviceRegistry,
						ENotificationCause.INDIRECT, Collections.singleton(finding.getLocalResource()), false));
			}
		} catch (ServiceCallException e) {
			LOGGER.catching(e);
			// The notification uses the registered server's URL and a server state derived from
			// the exception.
			notificationService.reportNotification(ENotificationCause.DIRECT,
					Notifications.connectionError(URI.create(serverDetails.getUrl()),
							MelnevoConnectorUtils.deduceServerStateFromException(e)));
		} finally {
			LOGGER.traceExit();
		}
	}
}
