/*
 * Runs as a background task whose run method checks three things in order (the resource mapping,
 * stored credentials for the server, and whether the server is enabled) before handing the remote
 * reference and credentials to updateSapSystem. updateSapSystem chains the remote calls and polls
 * the sync status once per second. It calls clearPreCommitBranch only after the poll confirms the
 * sync has finished, then schedules a separate force-fetch task instead of fetching inline.
 * Network exceptions that the helpers do not handle propagate back to run, which turns them into a
 * single connection-failure notification. All collaborating services are looked up once in the
 * constructor and kept in final fields.
 */
package com.melnevo.ide.commons.findings.tasks;

import com.melnevo.ide.commons.client.RestClientUtils;
import com.melnevo.ide.commons.client.exceptions.ApiNotSupportedException;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.client.exceptions.ProjectNotFoundException;
import com.melnevo.ide.commons.client.services.IMelnevoConnectorService;
import com.melnevo.ide.commons.mappings.ResourceMappingResult;
import com.melnevo.ide.commons.mappings.services.IResourceMappingService;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.model.VcsResourceReference;
import com.melnevo.ide.commons.notification.ENotificationCause;
import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.Notifications;
import com.melnevo.ide.commons.notification.impl.ApiNotSupportedNotification;
import com.melnevo.ide.commons.notification.impl.ConnectionFailureNotification;
import com.melnevo.ide.commons.notification.impl.ProjectNotFoundNotification;
import com.melnevo.ide.commons.notification.impl.SapMelnevoSyncTimeoutNotification;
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
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Maps the resource to a Melnevo project, starts an ABAP project sync for its SAP system, waits
 * for it to finish, clears the user's pre-commit branch and then force-fetches findings. Each
 * failed step reports a notification and ends the task.
 */
public class MelnevoSapSyncTask extends TaskBase {

	private static final Logger LOGGER = LogManager.getLogger(MelnevoSapSyncTask.class);

	/** Error message reported when the server does not support clearing the pre-commit branch */
	private static final String PRE_COMMIT_API_NOT_SUPPORTED_ERROR_MESSAGE = "Pre-commit branch could not " +
			"be updated because the server does not support this feature";

	/**
	 * Seconds between two status queries while waiting for the sync; it is passed with
	 * TimeUnit.SECONDS alongside the configurable overall timeout.
	 */
	private static final int DEFAULT_POLLING_INTERVAL_IN_SEC = 1;

	private final IServiceRegistry serviceRegistry;

	private final ITaskExecutor taskExecutor;

	private final IMelnevoConnectorService connectorService;

	private final IMelnevoServerManager serverManager;

	private final INotificationService notificationService;

	private final IResourceMappingService mappingService;

	private final ResourceReference resource;

	/**
	 * Upper bound, in seconds, on the wait for the SAP sync; it is passed to the poll as the total
	 * wait time.
	 */
	private final int sapSystemUpdateTimeout;

	/**
	 * Looks up every service once from the registry; the registry itself is also kept because the
	 * follow-up fetch task is created from it.
	 */
	public MelnevoSapSyncTask(IServiceRegistry serviceRegistry, ResourceReference resource, int sapSystemUpdateTimeout) {
		super(resource,"Sync SAP with Melnevo");
		this.serviceRegistry = serviceRegistry;
		this.resource = resource;
		this.taskExecutor = serviceRegistry.getService(ITaskExecutor.class);
		this.connectorService = serviceRegistry.getService(IMelnevoConnectorService.class);
		this.serverManager = serviceRegistry.getService(IMelnevoServerManager.class);
		this.notificationService = serviceRegistry.getService(INotificationService.class);
		this.mappingService = serviceRegistry.getService(IResourceMappingService.class);
		this.sapSystemUpdateTimeout = sapSystemUpdateTimeout;
	}

	@Override
	protected void run() {
		// The mapping result carries both the outcome and, on success, the remote server and
		// project that every later step uses.
		ResourceMappingResult mappingResult = mappingService.map(new VcsResourceReference(this.resource, null));

		// Stop if mapping is not successful
		if (!mappingResult.isSuccessful()) {
			this.notificationService.reportNotification(ENotificationCause.DIRECT, ENotificationSeverity.WARNING,
					Notifications.mappingProblem(this.resource, mappingResult.getMappingFailure()));
			return;
		}

		RemoteResourceReference remoteResourceReference = mappingResult.getRemoteResource();
		URI server = remoteResourceReference.getServerUrl();
		// A server without stored authentication info counts as unconfigured; orElse(null) turns
		// the empty Optional into the null that the check below tests for.
		AuthenticationInfo authenticationInfo = this.serverManager.getAuthenticationInfo(server).orElse(null);

		// Check whether the server is configured
		if (authenticationInfo == null) {
			this.notificationService.reportNotification(ENotificationCause.DIRECT, ENotificationSeverity.ERROR,
					new ServerUrlNotFoundNotification(server));
			return;
		}

		// Check whether the server is enabled
		if (!this.serverManager.isServerEnabled(server)) {
			LOGGER.debug("Server is disabled: {}", server);
			this.notificationService.reportNotification(ENotificationCause.DIRECT, ENotificationSeverity.ERROR,
					new ServerDisabledNotification(server));
			return;
		}

		// Only network and interrupt failures are caught here, because project-not-found and
		// unsupported-API errors from clearing the pre-commit branch are already handled inside
		// clearPreCommitBranch.
		try {
			updateSapSystem(remoteResourceReference, authenticationInfo);
		} catch (NetworkExceptionBase e) {
			LOGGER.catching(e);
			this.notificationService.reportNotification(ENotificationCause.DIRECT, ENotificationSeverity.ERROR,
					new ConnectionFailureNotification(server, e.getServerState()));
		} catch (InterruptedException e) {
			LOGGER.catching(e);
			// Restores the interrupt flag that catching InterruptedException cleared, so the
			// executing thread can still see it; an interrupted wait produces no notification.
			Thread.currentThread().interrupt();
		}
	}

	private void updateSapSystem(RemoteResourceReference remoteResourceReference, AuthenticationInfo authenticationInfo
	) throws NetworkExceptionBase, InterruptedException {
		URI server = remoteResourceReference.getServerUrl();
		String melnevoProject = remoteResourceReference.getMelnevoProject();
		// The Melnevo project is translated to its SAP system id, which the sync start and every
		// status query below need.
		String sapSystemId = this.connectorService.resolveMelnevoIdToSapSystemID(server, authenticationInfo,
				melnevoProject);
		// The returned update id identifies this particular sync run and is what each status query
		// checks.
		String updateId = this.connectorService.synchronizeAbapProjects(server, authenticationInfo, sapSystemId);

		// The lambda yields true once the server reports the sync is no longer running, and an
		// empty Optional while it still runs; an empty overall poll result becomes false through
		// orElse and is treated as a timeout.
		boolean waitedSuccessful = RestClientUtils.pollRepeatedly(() -> {
					boolean isUpdating = this.connectorService.isSynchronizingAbapProjects(server, authenticationInfo,
							sapSystemId, updateId);
					if (!isUpdating) {
						return Optional.of(true);
					}
					return Optional.empty();
				}, DEFAULT_POLLING_INTERVAL_IN_SEC, TimeUnit.SECONDS, this.sapSystemUpdateTimeout,
				TimeUnit.SECONDS).orElse(false);

		// After a timeout the pre-commit branch is not cleared and no findings are fetched.
		if (!waitedSuccessful) {
			this.notificationService.reportNotification(ENotificationCause.DIRECT, ENotificationSeverity.ERROR,
					new SapMelnevoSyncTimeoutNotification(sapSystemId));
			return;
		}

		// Runs synchronously before the fetch is scheduled. If it throws a network exception, the
		// fetch is skipped. API-support and missing-project errors are reported inside the method,
		// so the fetch still runs in those cases.
		clearPreCommitBranch(remoteResourceReference, authenticationInfo);
		// The fetch is submitted to the task executor rather than run here, covers only this
		// single resource, and uses the INDIRECT cause.
		this.taskExecutor.execute(FetchFindingsTask.createForceFetchTask(this.serviceRegistry, ENotificationCause.INDIRECT,
				Collections.singleton(this.resource), false));
	}

	/** Clears the user's pre-commit branch of the project */
	private void clearPreCommitBranch(RemoteResourceReference remoteResourceReference,
			AuthenticationInfo authenticationInfo) throws NetworkExceptionBase {
		URI server = remoteResourceReference.getServerUrl();
		String melnevoProject = remoteResourceReference.getMelnevoProject();

		try {
			// The default branch is looked up first because clearing the pre-commit branch needs
			// it as an argument.
			String defaultBranch = this.connectorService.getDefaultBranch(server, authenticationInfo,
					melnevoProject);
			boolean cleared = this.connectorService.clearPreCommitBranch(server, authenticationInfo, melnevoProject, null,
					defaultBranch);

			// A false result is only logged, not shown as a notification, so the caller still goes
			// on to the fetch.
			if (!cleared) {
				LOGGER.warn("Not able to delete the pre-commit branch of the user.");
			}
		} catch (ApiNotSupportedException e) {
			// The lowest supported server version carried by the exception goes into the
			// notification together with the fixed message.
			String lowestSupportedServerVersion = e.getLowestSupportedServerVersion();
			notificationService.reportNotification(ENotificationCause.INDIRECT, ENotificationSeverity.ERROR,
					new ApiNotSupportedNotification(server, lowestSupportedServerVersion,
							PRE_COMMIT_API_NOT_SUPPORTED_ERROR_MESSAGE));
		} catch (ProjectNotFoundException e) {
			// Reported with INDIRECT cause like the API error; the exception is not rethrown, so
			// the caller goes on to fetch findings.
			this.notificationService.reportNotification(ENotificationCause.INDIRECT, ENotificationSeverity.ERROR,
					new ProjectNotFoundNotification(server, melnevoProject));
		}
	}
}
