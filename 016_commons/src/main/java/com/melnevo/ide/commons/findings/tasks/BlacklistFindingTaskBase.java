/*
 * Base for background tasks that flag one finding on the server; subclasses supply the actual call
 * in performBlacklisting. The constructor fetches every needed service from the registry once and
 * rejects findings without a base branch. run resolves connection details from the finding's
 * server URL and stops early if the server is unknown or disabled. It then calls the subclass with
 * the base branch. On success it queues a forced re-fetch of findings for the finding's local
 * resource; network errors become error notifications instead of propagating.
 */
package com.melnevo.ide.commons.findings.tasks;

import com.google.common.base.Preconditions;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.client.services.IMelnevoConnectorService;
import com.melnevo.ide.commons.client.services.MelnevoConnectorServiceUtils;
import com.melnevo.ide.commons.findings.IdeFinding;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.notification.ENotificationCause;
import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.impl.ServerDisabledNotification;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.ITaskExecutor;
import com.melnevo.ide.commons.plugin.services.TaskBase;
import com.melnevo.ide.commons.servers.MelnevoConnectionDetails;
import com.melnevo.ide.commons.servers.services.IProxyCredentialsService;
import com.melnevo.ide.commons.servers.services.IMelnevoServerManager;
import com.melnevo.ide.commons.servers.services.ITrustedCertificatesService;
import com.melnevo.ide.commons.servers.services.MelnevoServerManagerUtils;

import java.net.URI;
import java.util.Collections;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Base class for tasks that flag a finding on the Melnevo server. */
public abstract class BlacklistFindingTaskBase extends TaskBase {

	private static final Logger LOGGER = LogManager.getLogger(BlacklistFindingTaskBase.class);
	protected final IMelnevoConnectorService connectorService;
	private final ITrustedCertificatesService trustedCertificatesStore;
	private final IProxyCredentialsService proxyCredentialsService;
	private final INotificationService notificationService;
	private final IMelnevoServerManager serverManager;
	private final ITaskExecutor taskExecutor;
	/**
	 * The registry is kept beyond construction because run needs it to build the follow-up fetch
	 * task.
	 */
	private final IServiceRegistry serviceRegistry;
	protected final IdeFinding finding;
	protected final String rationale;

	protected BlacklistFindingTaskBase(
			IServiceRegistry serviceRegistry, IdeFinding finding, String rationale,
			String label
	) {
		super(
				finding,
				label
		);

		// Fails with IllegalArgumentException at construction, so the orElseThrow in run only
		// guards this invariant.
		Preconditions.checkArgument(finding.getBaseBranch().isPresent(), "Findings need a base branch to be flagged!");

		this.finding = finding;
		this.rationale = rationale;
		this.serviceRegistry = serviceRegistry;
		notificationService = serviceRegistry.getService(INotificationService.class);
		connectorService = serviceRegistry.getService(IMelnevoConnectorService.class);
		trustedCertificatesStore = serviceRegistry.getService(ITrustedCertificatesService.class);
		proxyCredentialsService = serviceRegistry.getService(IProxyCredentialsService.class);
		serverManager = serviceRegistry.getService(IMelnevoServerManager.class);
		taskExecutor = serviceRegistry.getService(ITaskExecutor.class);
	}

	/** Performs blacklisting and returns true if it was a success. */
	protected abstract boolean performBlacklisting(
			MelnevoConnectionDetails connectionDetails, RemoteResourceReference remoteResource, String baseBranch
	) throws NetworkExceptionBase;

	@Override
	protected void run() {
		LOGGER.traceEntry(null, finding, rationale);

		RemoteResourceReference remoteResource = finding.getRemoteResource();
		URI server = remoteResource.getServerUrl();
		// An empty result becomes null here. That null is only logged below, and the task ends
		// with no notification raised in this method.
		MelnevoConnectionDetails connectionDetails = MelnevoServerManagerUtils.getConnectionDetailsOrReport(
				server, serverManager, proxyCredentialsService,
				trustedCertificatesStore, notificationService, ENotificationCause.DIRECT, ENotificationSeverity.ERROR
		).orElse(null);

		if (connectionDetails == null) {
			LOGGER.debug("Server is unknown: {}", server);
			return;
		}
		// Checked after the lookup, so an unknown server is never also reported as disabled.
		if (!serverManager.isServerEnabled(server)) {
			LOGGER.debug("Server is disabled: {}", server);
			notificationService.reportNotification(ENotificationCause.DIRECT, ENotificationSeverity.ERROR,
					new ServerDisabledNotification(server));
			return;
		}

		String baseBranch = finding.getBaseBranch().orElseThrow(IllegalStateException::new);

		try {
			LOGGER.debug("Attempting to flag: {}", finding.getId());
			// A false result skips the refresh and reports nothing to the user.
			boolean wasSuccessfullyBlacklisted = performBlacklisting(connectionDetails, remoteResource, baseBranch);

			if (wasSuccessfullyBlacklisted) {
				LOGGER.debug("Flagging successful.");

				// The refresh runs as a separate task with INDIRECT cause, limited to this
				// finding's local resource, so flagging does not wait for the re-fetch.
				taskExecutor.execute(
						FetchFindingsTask.createForceFetchTask(
								serviceRegistry,
								ENotificationCause.INDIRECT, Collections.singleton(finding.getLocalResource()),
								false
						)
				);
			}
		} catch (NetworkExceptionBase e) {
			// The exception is logged, reported as a DIRECT error and not rethrown, so the task
			// itself finishes normally.
			LOGGER.catching(e);
			MelnevoConnectorServiceUtils
					.reportNetworkException(e, notificationService, ENotificationCause.DIRECT,
							ENotificationSeverity.ERROR);
		} finally {
			LOGGER.traceExit();
		}

	}


}
