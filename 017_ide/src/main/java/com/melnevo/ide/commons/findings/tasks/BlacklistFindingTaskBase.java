/*
 * Base for tasks that mark one finding as blacklisted on the server and then refresh that
 * finding's local resource. The constructor rejects findings without a base branch and resolves
 * the needed services once from the registry. run checks that the finding's server is known and
 * enabled, then hands the server URL, credentials, remote resource and base branch to the
 * subclass's performBlacklisting. On success it queues a forced fetch. Failures are reported to
 * the notification service as errors rather than thrown.
 */
package com.melnevo.ide.commons.findings.tasks;

import com.google.common.base.Preconditions;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.client.services.IMelnevoConnectorService;
import com.melnevo.ide.commons.findings.IdeFinding;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.notification.ENotificationCause;
import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.impl.ConnectionFailureNotification;
import com.melnevo.ide.commons.notification.impl.ServerDisabledNotification;
import com.melnevo.ide.commons.notification.impl.ServerUrlNotFoundNotification;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.ITaskExecutor;
import com.melnevo.ide.commons.plugin.services.TaskBase;
import com.melnevo.ide.commons.servers.AuthenticationInfo;
import com.melnevo.ide.commons.servers.services.IMelnevoServerManager;

import java.net.URI;
import java.util.Collections;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Base class for tasks that blacklist findings in Melnevo. After a successful blacklisting, the findings of the
 * finding's local resource are fetched again.
 */
public abstract class BlacklistFindingTaskBase extends TaskBase {
	private static final Logger LOGGER = LogManager.getLogger(BlacklistFindingTaskBase.class);
	private final INotificationService notificationService;

	/** Finding that is about to be flagged. */
	protected final IdeFinding finding;

	/** Justification why the given finding is blacklisted. */
	protected final String rationale;

	/**
	 * Additional service provided to subclasses, allowing them to make requests to the server for blacklisting the
	 * finding.
	 */
	protected final IMelnevoConnectorService connectorService;

	private final IMelnevoServerManager serverManager;
	private final ITaskExecutor taskExecutor;
	/**
	 * Kept so the follow-up fetch task can be built from the same registry.
	 */
	private final IServiceRegistry serviceRegistry;

	protected BlacklistFindingTaskBase(IServiceRegistry serviceRegistry, IdeFinding finding, String rationale,
			String label) {
		super(finding, label);
		// Checked before any field is set, so a finding without a base branch fails with
		// IllegalArgumentException and no task is created.
		Preconditions.checkArgument(finding.getBaseBranch().isPresent(), "Findings need a base branch to be flagged!");

		this.finding = finding;
		this.rationale = rationale;
		this.serviceRegistry = serviceRegistry;
		this.notificationService = serviceRegistry.getService(INotificationService.class);
		this.connectorService = serviceRegistry.getService(IMelnevoConnectorService.class);
		this.serverManager = serviceRegistry.getService(IMelnevoServerManager.class);
		this.taskExecutor = serviceRegistry.getService(ITaskExecutor.class);
	}

	/** Marks a finding as blacklisted in Melnevo and returns whether this was successful. */
	protected abstract boolean performBlacklisting(URI server, AuthenticationInfo authenticationInfo,
			RemoteResourceReference remoteResource, String baseBranch)
			throws NetworkExceptionBase;

	@Override
	protected void run() {
		LOGGER.traceEntry(null, new Object[] { finding, rationale });

		RemoteResourceReference remoteResource = finding.getRemoteResource();
		URI server = remoteResource.getServerUrl();
		@Nullable
		AuthenticationInfo authenticationInfo = serverManager.getAuthenticationInfo(server).orElse(null);

		// Both checks end the task with an error notification before any request is sent. A server
		// without credentials counts as unknown, and a known but disabled server reports a
		// ServerDisabledNotification.
		if (authenticationInfo == null) {
			LOGGER.debug("Server is unknown: {}", server);
			notificationService.reportNotification(ENotificationCause.DIRECT, ENotificationSeverity.ERROR,
					new ServerUrlNotFoundNotification(server));
			return;
		} else if (!serverManager.isServerEnabled(server)) {
			LOGGER.debug("Server is disabled: {}", server);
			notificationService.reportNotification(ENotificationCause.DIRECT, ENotificationSeverity.ERROR,
					new ServerDisabledNotification(server));
			return;
		}

		// Given the constructor's check, this throws only if the finding's base branch has since
		// become empty.
		String baseBranch = finding.getBaseBranch().orElseThrow(IllegalStateException::new);
		try {
			LOGGER.debug("Attempting to flag: {}", finding.getId());

			boolean wasSuccessfullyBlacklisted = performBlacklisting(server, authenticationInfo,
					remoteResource, baseBranch);

			// A false result ends the task quietly, with no notification and no refetch.
			if (wasSuccessfullyBlacklisted) {
				LOGGER.debug("Flagging successful.");

				// The refetch is queued on the executor rather than run inline, and it covers only
				// this finding's local resource. It carries the INDIRECT cause, unlike the DIRECT
				// cause used for this task's error notifications.
				taskExecutor
						.execute(FetchFindingsTask.createForceFetchTask(
								serviceRegistry, ENotificationCause.INDIRECT,
								Collections.singleton(finding.getLocalResource()),
								false));
			}
		} catch (NetworkExceptionBase e) {
			// Only network failures are caught here; the notification carries the server state
			// taken from the exception. Any other exception from performBlacklisting propagates.
			LOGGER.catching(e);
			notificationService.reportNotification(ENotificationCause.DIRECT, ENotificationSeverity.ERROR,
					new ConnectionFailureNotification(server, e.getServerState()));
		} finally {
			LOGGER.traceExit();
		}
	}
}
