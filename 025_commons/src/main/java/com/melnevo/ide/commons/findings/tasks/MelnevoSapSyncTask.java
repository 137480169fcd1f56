/*
 * Runs one SAP-to-server synchronization for a resource and then refreshes its findings. The
 * resource is mapped to its remote project, and the stored server details for that project's
 * server URL are looked up. The connector resolves the project to an SAP system id, starts an ABAP
 * project synchronization, and is polled once per second until the update stops running or the
 * timeout in seconds passes. After a completed sync, the user's pre-commit branch is cleared
 * against the project's default branch and a forced findings fetch for the same resource is
 * queued. Mapping, missing-server, timeout and network failures become notifications and end the
 * task.
 */
package com.melnevo.ide.commons.findings.tasks;

import static com.melnevo.ide.commons.notification.ENotificationCause.DIRECT;
import static com.melnevo.ide.commons.notification.ENotificationCause.INDIRECT;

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
import com.melnevo.ide.commons.notification.Notifications;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.ITaskExecutor;
import com.melnevo.ide.commons.plugin.services.TaskBase;
import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.ide.commons.servers.services.IServerCredentialsManager;

import java.time.Duration;
import java.util.Collections;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Task that synchronizes the ABAP projects of an SAP system with Melnevo and then refetches the findings. */
public class MelnevoSapSyncTask extends TaskBase {

	private static final Logger LOGGER = LogManager.getLogger(MelnevoSapSyncTask.class);

	/**
	 * Text for the API-not-supported notification raised when the server cannot clear the
	 * pre-commit branch.
	 */
	private static final String PRE_COMMIT_API_NOT_SUPPORTED_ERROR_MESSAGE = "Pre-commit branch could not be updated "
			+ "because the server does not support this feature";
	/**
	 * Pause between two status polls of a running synchronization, in seconds.
	 */
	private static final int DEFAULT_POLLING_INTERVAL_IN_SEC = 1;

	private final IServiceRegistry serviceRegistry;

	private final ITaskExecutor taskExecutor;

	private final IMelnevoConnectorService connectorService;

	private final IServerCredentialsManager serverManager;

	private final INotificationService notificationService;

	private final IResourceMappingService mappingService;

	private final ResourceReference resource;

	/**
	 * Limit in whole seconds, counted from the start of updateSapSystem, so it covers both
	 * resolving the SAP system id and the polling.
	 */
	private final int sapSystemUpdateTimeout;

	public MelnevoSapSyncTask(IServiceRegistry serviceRegistry, ResourceReference resource,
								int sapSystemUpdateTimeout) {
		super(resource, "Sync SAP with Melnevo");
		this.serviceRegistry = serviceRegistry;
		this.resource = resource;

		this.taskExecutor = serviceRegistry.getService(ITaskExecutor.class);
		this.connectorService = serviceRegistry.getService(IMelnevoConnectorService.class);
		this.serverManager = serviceRegistry.getService(IServerCredentialsManager.class);
		this.notificationService = serviceRegistry.getService(INotificationService.class);
		this.mappingService = serviceRegistry.getService(IResourceMappingService.class);
		this.sapSystemUpdateTimeout = sapSystemUpdateTimeout;
	}

	@Override
	protected void run() {
		// Each guard below reports a direct notification and returns, so updateSapSystem only runs
		// with a successful mapping and a server that has stored details.
		ResourceMappingResult mappingResult = mappingService.map(resource);
		if (!mappingResult.isSuccessful()) {
			notificationService.reportNotification(DIRECT, Notifications.mappingProblem(resource,
					mappingResult.getMappingFailure()));
			return;
		}
		// The mapped remote resource supplies both the Melnevo project and the server URL used
		// for the credential lookup below.
		RemoteResourceReference remoteResourceReference = mappingResult.getMappedResource(new VcsResourceReference(resource, null));
		// An empty Optional means no server details are stored for that URL; it is turned into
		// null so the check below can report it.
		NamedServerDetails serverDetails = serverManager.getServer(remoteResourceReference.getServerUrl())
				.orElse(null);
		if (serverDetails == null) {
			notificationService.reportNotification(DIRECT, Notifications.serverUrlNotFound(remoteResourceReference.getServerUrl()));
			return;
		}

		try {
			updateSapSystem(remoteResourceReference, serverDetails);
		} catch (NetworkExceptionBase e) {
			LOGGER.catching(e);
			notificationService.reportNotification(DIRECT, Notifications.connectionError(
					remoteResourceReference.getServerUrl(), e.getServerState()));
		} catch (InterruptedException e) {
			LOGGER.catching(e);
			// The catch swallows the interruption, so the flag is set again for whoever runs this
			// thread.
			Thread.currentThread().interrupt();
		}
	}

	private void updateSapSystem(RemoteResourceReference remoteResourceReference,
								 NamedServerDetails serverDetails) throws NetworkExceptionBase, InterruptedException {
		// Taken before the id lookup so that a slow lookup already counts toward the timeout.
		long startTime = System.currentTimeMillis();
		String sapSystemId = connectorService.resolveMelnevoIdToSapSystemID(serverDetails,
				remoteResourceReference.getMelnevoProject());

		// If the lookup alone used up the time, no synchronization is started on the server.
		if (isSapSystemUpdateTimeout(startTime)) {
			// report error
			notificationService.reportNotification(DIRECT, Notifications.sapMelnevoSyncTimeout(sapSystemId));
			return;
		}
		String updateId = connectorService.synchronizeAbapProjects(serverDetails, sapSystemId);
		// The callback yields Optional.of(false) once the timeout has passed and Optional.of(true)
		// once the server no longer reports this updateId as running. It yields an empty Optional
		// while the update is still running. waitedSuccessful is what pollRepeatedly makes of
		// these answers.
		boolean waitedSuccessful = RestClientUtils
				.pollRepeatedly(() -> {
					if (isSapSystemUpdateTimeout(startTime)) {
						// report error
						return Optional.of(false);
					}
					boolean isUpdating = this.connectorService.isSynchronizingAbapProjects(serverDetails,
							sapSystemId, updateId);
					if (!isUpdating) {
						return Optional.of(true);
					}
					return Optional.empty();
				}, DEFAULT_POLLING_INTERVAL_IN_SEC, TimeUnit.SECONDS);

		if (!waitedSuccessful) {
			// report error
			notificationService.reportNotification(DIRECT, Notifications.sapMelnevoSyncTimeout(sapSystemId));
			return;
		}

		// Runs only after a completed sync and before the fetch, so the fetched findings are not
		// mixed with the user's old pre-commit results.
		clearPreCommitBranch(remoteResourceReference, serverDetails);

		// A forced fetch with an INDIRECT cause, limited to the single resource this task was
		// created for.
		taskExecutor.execute(FetchFindingsTask.createForceFetchTask(serviceRegistry, INDIRECT,
				Collections.singleton(resource), false));
	}

	private void clearPreCommitBranch(RemoteResourceReference remoteResourceReference,
									  NamedServerDetails serverDetails) throws NetworkExceptionBase {
		try {
			String defaultBranch = connectorService.getDefaultBranch(serverDetails,
					remoteResourceReference.getMelnevoProject());

			// A false result only logs a warning; the findings fetch still follows.
			if (!connectorService.clearPreCommitBranch(serverDetails, remoteResourceReference.getMelnevoProject(),
					null, defaultBranch)) {
				LOGGER.warn("Not able to delete the pre-commit branch of the user.");
			}
		} catch (ApiNotSupportedException e) {
			// A server that lacks the pre-commit API, or a missing project, is reported as an
			// indirect notification and not rethrown, so the findings fetch still runs.
			notificationService.reportNotification(INDIRECT, Notifications.apiNotSupported(
					remoteResourceReference.getServerUrl(), e.getLowestSupportedServerVersion(),
					PRE_COMMIT_API_NOT_SUPPORTED_ERROR_MESSAGE));
		} catch (ProjectNotFoundException e) {
			notificationService.reportNotification(INDIRECT, Notifications.projectNotFound(
					remoteResourceReference.getServerUrl(), remoteResourceReference.getMelnevoProject()));
		}
	}

	private boolean isSapSystemUpdateTimeout(long startTime) {
		// Integer division truncates to whole seconds, and the comparison is strictly greater.
		// With a timeout of 60, an elapsed time of 60,999 ms gives 60, which does not trip. The
		// limit only trips from 61,000 ms on.
		return (System.currentTimeMillis() - startTime) / Duration.ofSeconds(1).toMillis() > sapSystemUpdateTimeout;
	}
}
