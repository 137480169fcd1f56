/*
 * Starts a rebuild of an ABAP system on the Melnevo server and, once it finishes, refreshes the
 * findings for one local resource. The run first maps the local resource to a remote Melnevo
 * project, then gets connection details, then checks that the server is enabled. If any of these
 * steps fails, the run reports a notification (or the mapping helper reports it) and stops. After
 * that it resolves the SAP system ID, starts the sync and polls until the sync is done or the
 * timeout passes. Only a finished sync leads to clearing the pre-commit branch and scheduling a
 * forced findings fetch.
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
import com.melnevo.ide.commons.plugin.services.ETaskVisibility;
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

/** Task that triggers a rebuild of an ABAP server and waits for this rebuild to finish. */
public class MelnevoSapSyncTask extends TaskBase {

	private static final Logger LOGGER = LogManager.getLogger(MelnevoSapSyncTask.class);

	/**
	 * Pause between two status polls; the first poll also happens only after this pause.
	 */
	private static final int DEFAULT_POLLING_INTERVAL_IN_SEC = 1;
	private final IServiceRegistry serviceRegistry;
	private final ITaskExecutor taskExecutor;
	private final IMelnevoConnectorService connectorService;
	private final IMelnevoServerManager serverManager;
	private final ITrustedCertificatesService trustedCertificatesStore;
	private final IProxyCredentialsService proxyCredentialsService;
	private final INotificationService notificationService;
	private final IResourceMappingService mappingService;

	/** The resource of which the project should be updated. */
	private final ResourceReference resource;

	/** The timeout in seconds for the rebuild of the sap system. */
	private final int sapSystemUpdateTimeout;

	/**
	 * All services are looked up from the registry once, here, so the registry must already
	 * provide them when the task is built; sapSystemUpdateTimeout is in seconds.
	 */
	public MelnevoSapSyncTask(IServiceRegistry serviceRegistry, ResourceReference resource,
								int sapSystemUpdateTimeout) {
		super("Sync SAP with Melnevo", ENotificationCause.DIRECT, ETaskVisibility.UNOBTRUSIVE, resource);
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
		// The VCS reference is built with no revision; an empty mapping result is reported as a
		// WARNING by the helper, so this method only has to return.
		ResourceMappingResult mappingResult =
				MappingServiceUtils.getMappingResultOrReport(mappingService, new VcsResourceReference(resource, null),
						notificationService, getCause(), ENotificationSeverity.WARNING)
						.orElse(null);
		if (mappingResult == null) {
			return;
		}
		// The remote reference supplies both the server URL used for the connection and the
		// project name used later by updateSapSystem.
		RemoteResourceReference remoteResourceReference = mappingResult.getRemoteResource();
		URI server = remoteResourceReference.getServerUrl();
		MelnevoConnectionDetails connectionDetails =
				MelnevoServerManagerUtils.getConnectionDetailsOrReport(server, serverManager, proxyCredentialsService,
						trustedCertificatesStore, notificationService, getCause(), ENotificationSeverity.ERROR)
						.orElse(null);
		if (connectionDetails == null) {
			return;
		}
		// Connection details can exist for a server the user has disabled, so this check is
		// separate and is reported as an ERROR.
		if (!serverManager.isServerEnabled(server)) {
			LOGGER.debug("Server is disabled: {}", server);
			notificationService.reportNotification(getCause(), ENotificationSeverity.ERROR,
					new ServerDisabledNotification(server));
			return;
		}

		try {
			updateSapSystem(remoteResourceReference, connectionDetails);
		} catch (NetworkExceptionBase e) {
			LOGGER.catching(e);
			MelnevoConnectorServiceUtils.reportNetworkException(e, notificationService, getCause(),
					ENotificationSeverity.ERROR);
		} catch (InterruptedException e) {
			LOGGER.catching(e);
		}
	}

	/**
	 * The steps must run in this order: the system ID from resolveMelnevoIdToSapSystemID keys both
	 * the sync and its status polls, and the updateId returned by synchronizeAbapProjects names
	 * the one run to wait for.
	 */
	private void updateSapSystem(RemoteResourceReference remoteResourceReference,
								 MelnevoConnectionDetails connectionDetails)
			throws NetworkExceptionBase, InterruptedException {
		String melnevoProject = remoteResourceReference.getMelnevoProject();
		String sapSystemId =
				connectorService.resolveMelnevoIdToSapSystemID(connectionDetails, melnevoProject);

		String updateId = connectorService.synchronizeAbapProjects(connectionDetails, sapSystemId);

		if (!waitForAbapSyncToComplete(connectionDetails, sapSystemId, updateId)) {
			notificationService.reportNotification(getCause(), ENotificationSeverity.ERROR,
					new SapMelnevoSyncTimeoutNotification(sapSystemId));
			return;
		}

		// Clearing the branch before the fetch means the forced fetch is not served from stale
		// pre-commit results.
		clearPreCommitBranch(remoteResourceReference, connectionDetails);

		// The fetch is handed to the executor as a separate INDIRECT task instead of running
		// inline, so this task ends without waiting for it.
		taskExecutor.execute(FetchFindingsTask.createForceFetchTask(serviceRegistry, ENotificationCause.INDIRECT,
				Collections.singleton(resource), false));
	}

	private boolean waitForAbapSyncToComplete(MelnevoConnectionDetails connectionDetails, String sapSystemId,
											  String updateId) throws NetworkExceptionBase, InterruptedException {
		// The deadline is fixed once, before the first sleep, so time spent in polls counts
		// against the timeout.
		long deadlineMillis =
				System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(this.sapSystemUpdateTimeout);
		// A do-while loop makes at least one poll even with a timeout of 0. Example: with a
		// timeout of 0 the loop sleeps 1 s, polls once, then finds the deadline passed and returns
		// false if the sync is still running. With a timeout of 5 it polls about five times.
		do {
			TimeUnit.SECONDS.sleep(DEFAULT_POLLING_INTERVAL_IN_SEC);
			if (!connectorService.isSynchronizingAbapProjects(connectionDetails, sapSystemId, updateId)) {
				return true;
			}
		} while (System.currentTimeMillis() <= deadlineMillis);

		return false;
	}

	private void clearPreCommitBranch(RemoteResourceReference remoteResourceReference,
									  MelnevoConnectionDetails connectionDetails) throws NetworkExceptionBase {
		URI server = remoteResourceReference.getServerUrl();
		String melnevoProject = remoteResourceReference.getMelnevoProject();
		try {
			String defaultBranch = connectorService.getDefaultBranch(connectionDetails, melnevoProject);
			// Failing to delete the branch is only logged, and the fetch still runs.
			boolean deleted =
					connectorService.clearPreCommitBranch(connectionDetails, melnevoProject, null, defaultBranch);

			if (!deleted) {
				LOGGER.warn("Not able to delete the pre-commit branch of the user.");
			}
		} catch (ProjectNotFoundException e) {
			notificationService.reportNotification(getCause(), ENotificationSeverity.ERROR,
					new ProjectNotFoundNotification(server, melnevoProject));
		}
	}
}
