/*
 * Brings one resource's SAP system and its Melnevo project into step, then refreshes the IDE's
 * findings for that resource. run maps the resource to a remote resource, resolves connection
 * details and checks that the server is enabled, and stops as soon as one of these steps fails.
 * updateSapSystem then resolves the SAP system id, starts a sync, waits for it, clears the
 * pre-commit branch and queues a force fetch of findings. Network errors and interruption come
 * back to run, while a timeout or an unknown project is reported where it happens.
 */
package com.melnevo.ide.commons.findings.tasks;

import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.client.exceptions.ProjectNotFoundException;
import com.melnevo.ide.commons.client.services.IMelnevoConnectorService;
import com.melnevo.ide.commons.client.services.MelnevoConnectorServiceUtils;
import com.melnevo.ide.commons.mappings.ResourceMappingResult;
import com.melnevo.ide.commons.mappings.services.IResourceMappingService;
import com.melnevo.ide.commons.mappings.services.MappingServiceUtils;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.model.VcsResourceReference;
import com.melnevo.ide.commons.notification.ENotificationCause;
import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.impl.ProjectNotFoundNotification;
import com.melnevo.ide.commons.notification.impl.SapMelnevoSyncTimeoutNotification;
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
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Starts an SAP sync for the resource's Melnevo project and polls until it finishes. It then
 * clears the pre-commit branch and force-fetches findings for the resource.
 */
public class MelnevoSapSyncTask extends TaskBase {

	private static final Logger LOGGER = LogManager.getLogger(MelnevoSapSyncTask.class);
	/**
	 * The wait between status polls. Each poll sleeps first, so the first status check happens one
	 * interval after the sync starts.
	 */
	private static final int DEFAULT_POLLING_INTERVAL_IN_SEC = 1;

	/**
	 * Kept so the FetchFindingsTask created after a successful sync can be given the same
	 * registry.
	 */
	private final IServiceRegistry serviceRegistry;
	private final ITaskExecutor taskExecutor;
	private final IMelnevoConnectorService connectorService;
	private final IMelnevoServerManager serverManager;
	private final ITrustedCertificatesService trustedCertificatesStore;
	private final IProxyCredentialsService proxyCredentialsService;
	private final INotificationService notificationService;
	private final IResourceMappingService mappingService;
	private final ResourceReference resource;
	/**
	 * Given in seconds and counted from the moment waiting starts, not from the start of the task.
	 */
	private final int sapSystemUpdateTimeout;

	public MelnevoSapSyncTask(IServiceRegistry serviceRegistry, ResourceReference resource, int sapSystemUpdateTimeout) {
		super(resource, "Sync SAP with Melnevo");
		this.serviceRegistry = serviceRegistry;
		this.resource = resource;
		this.sapSystemUpdateTimeout = sapSystemUpdateTimeout;
		this.taskExecutor = serviceRegistry.getService(ITaskExecutor.class);
		this.connectorService = serviceRegistry.getService(IMelnevoConnectorService.class);
		this.serverManager = serviceRegistry.getService(IMelnevoServerManager.class);
		this.notificationService = serviceRegistry.getService(INotificationService.class);
		this.mappingService = serviceRegistry.getService(IResourceMappingService.class);
		this.trustedCertificatesStore = serviceRegistry.getService(ITrustedCertificatesService.class);
		this.proxyCredentialsService = serviceRegistry.getService(IProxyCredentialsService.class);
	}

	@Override
	protected void run() {
		// A mapping failure is reported as a WARNING, while the later server problems use ERROR.
		// An empty result ends the task with nothing sent to the server.
		ResourceMappingResult mappingResult = MappingServiceUtils.getMappingResultOrReport(mappingService,
				new VcsResourceReference(resource, null),
				notificationService, ENotificationCause.DIRECT, ENotificationSeverity.WARNING)
				.orElse(null);
		if (mappingResult == null) {
			return;
		}

		RemoteResourceReference remoteResourceReference = mappingResult.getRemoteResource();
		URI server = remoteResourceReference.getServerUrl();
		MelnevoConnectionDetails connectionDetails = MelnevoServerManagerUtils
				.getConnectionDetailsOrReport(server, serverManager, proxyCredentialsService, trustedCertificatesStore,
						notificationService, ENotificationCause.DIRECT, ENotificationSeverity.ERROR).orElse(null);
		if (connectionDetails == null) {
			return;
		}

		if (!serverManager.isServerEnabled(server)) {
			LOGGER.debug("Server is disabled: {}", server);
			notificationService.reportNotification(ENotificationCause.DIRECT, ENotificationSeverity.ERROR,
					new ServerDisabledNotification(server));
			return;
		}

		// Only network errors and interruption arrive here. When interrupted, the flag is set
		// again on the current thread so code further up can still see it.
		try {
			updateSapSystem(remoteResourceReference, connectionDetails);
		} catch (NetworkExceptionBase e) {
			LOGGER.catching(e);
			MelnevoConnectorServiceUtils.reportNetworkException(e, notificationService, ENotificationCause.DIRECT,
					ENotificationSeverity.ERROR);
		} catch (InterruptedException e) {
			LOGGER.catching(e);
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * The steps must run in this order. The sync is started with the id it returns, and that id is
	 * polled until it is done. Only then are the branch cleared and the findings refetched. On
	 * timeout, neither of the last two steps runs.
	 */
	private void updateSapSystem(RemoteResourceReference remoteResourceReference,
			MelnevoConnectionDetails connectionDetails) throws NetworkExceptionBase, InterruptedException {
		String melnevoProject = remoteResourceReference.getMelnevoProject();
		String sapSystemId = connectorService.resolveMelnevoIdToSapSystemID(connectionDetails,
				melnevoProject);
		String updateId = connectorService.synchronizeAbapProjects(connectionDetails, sapSystemId);
		if (!waitForAbapSyncToComplete(connectionDetails, sapSystemId, updateId)) {
			notificationService.reportNotification(ENotificationCause.DIRECT, ENotificationSeverity.ERROR,
					new SapMelnevoSyncTimeoutNotification(sapSystemId));
			return;
		}
		clearPreCommitBranch(remoteResourceReference, connectionDetails);

		// The refetch is handed to the task executor rather than run inline, covers only this
		// resource and carries an INDIRECT cause.
		taskExecutor.execute(
				FetchFindingsTask.createForceFetchTask(serviceRegistry, ENotificationCause.INDIRECT,
				Collections.singleton(resource), false));
	}

	/**
	 * Returns true at the first poll that reports the sync as no longer running, and false once a
	 * poll ends past the deadline. Because the check comes after a poll, a timeout of zero or less
	 * still gets one poll. With a timeout of 5 the polls come at about 1, 2, 3, 4 and 5 seconds.
	 * The last one ends just after the deadline, so false follows if it still reports running.
	 */
	private boolean waitForAbapSyncToComplete(MelnevoConnectionDetails connectionDetails, String sapSystemId,
			String updateId) throws NetworkExceptionBase, InterruptedException {
		long deadlineMillis = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(sapSystemUpdateTimeout);
		do {
			TimeUnit.SECONDS.sleep(DEFAULT_POLLING_INTERVAL_IN_SEC);
			if (!connectorService.isSynchronizingAbapProjects(connectionDetails, sapSystemId, updateId)) {
				return true;
			}
		} while (System.currentTimeMillis() <= deadlineMillis);
		return false;
	}

	/**
	 * Reads the project's default branch and passes it, with a null third argument, to
	 * clearPreCommitBranch. A false result is only logged, and network errors go up to run.
	 */
	private void clearPreCommitBranch(RemoteResourceReference remoteResourceReference,
			MelnevoConnectionDetails connectionDetails) throws NetworkExceptionBase {
		URI server = remoteResourceReference.getServerUrl();
		String melnevoProject = remoteResourceReference.getMelnevoProject();
		try {
			String defaultBranch = connectorService.getDefaultBranch(connectionDetails, melnevoProject);
			boolean deleted = connectorService.clearPreCommitBranch(connectionDetails, melnevoProject,
					null, defaultBranch);
			if (!deleted) {
				LOGGER.warn("Not able to delete the pre-commit branch of the user.");
			}
		} catch (ProjectNotFoundException e) {
			// Unlike the other tasks, this notification is INDIRECT and identifies the project by
			// the Melnevo project name, not by an id from the exception.
			notificationService.reportNotification(ENotificationCause.INDIRECT, ENotificationSeverity.ERROR,
					new ProjectNotFoundNotification(server, melnevoProject));
		}
	}
}
