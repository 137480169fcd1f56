/*
 * Maps the resource to its remote Melnevo project, checks that connection details exist and the
 * server is enabled, then asks the server to synchronize the project's SAP system and polls until
 * that finishes or a timeout passes. After a finished sync it clears the pre-commit branch for the
 * project's default branch and queues a separate FetchFindingsTask for the resource, with
 * pre-commit disabled and write-only cache behaviour. Each failed step reports a notification and
 * ends the run without later steps.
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
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This task synchronizes the SAP system of a resource's Melnevo project with Melnevo, clears the pre-commit
 * branch and fetches the findings of the resource again afterwards.
 */
public class MelnevoSapSyncTask extends TaskBase<ResourceReference> {

	private static final Logger LOGGER = LogManager.getLogger(MelnevoSapSyncTask.class);

	/**
	 * Seconds slept before each status check in waitForAbapSyncToComplete, so even a sync that is
	 * already done costs one interval.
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

	private final ResourceReference resource;

	/**
	 * Seconds allowed for the SAP sync to finish, counted from when waiting starts; a timeout ends
	 * the run with a timeout notification.
	 */
	private final int sapSystemUpdateTimeout;

	/**
	 * All services are looked up once here, so the registry must already provide them when the
	 * task is built.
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

		Optional<ResourceMappingResult> mappingResultOptional =
				MappingServiceUtils.getMappingResultOrReport(mappingService,
						new VcsResourceReference(
								resource, null),
						notificationService, getCause(), ENotificationSeverity.WARNING);
		// The helper has already reported a missing mapping as a warning, so the run only stops
		// here and sends no request to the server.
		if (!mappingResultOptional.isPresent()) {
			return;
		}
		ResourceMappingResult mapping = mappingResultOptional.get();
		RemoteResourceReference remoteResourceReference = mapping.getRemoteResource();
		URI server = remoteResourceReference.getServerUrl();

		Optional<MelnevoConnectionDetails> melnevoConnectionDetailsOptional =
				MelnevoServerManagerUtils.getConnectionDetailsOrReport(server, serverManager,
						proxyCredentialsService,
						trustedCertificatesStore, notificationService, getCause(), ENotificationSeverity.ERROR);
		// Missing connection details have already been reported as an error by the helper.
		if (!melnevoConnectionDetailsOptional.isPresent()) {
			return;
		}

		MelnevoConnectionDetails melnevoDetails = melnevoConnectionDetailsOptional.get();
		// Checked after the connection details so a disabled server gets its own error
		// notification instead of a failed request.
		if (!serverManager.isServerEnabled(server)) {
			LOGGER.debug("Server is disabled: {}", server);
			notificationService.reportNotification(getCause(), ENotificationSeverity.ERROR,
					new ServerDisabledNotification(server));
			return;
		}
		try {
			updateSapSystem(remoteResourceReference, melnevoDetails);
		} catch (NetworkExceptionBase e) {
			LOGGER.catching(e);
			MelnevoConnectorServiceUtils.reportNetworkException(e, notificationService, getCause(), ENotificationSeverity.ERROR);
		} catch (InterruptedException e) {
			LOGGER.catching(e);
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Order matters: the SAP system ID comes from the project, the sync is started with it, and
	 * only a finished sync leads to clearing the branch and fetching, so findings are loaded after
	 * the synced state exists. On timeout neither the clear nor the fetch happens.
	 */
	private void updateSapSystem(RemoteResourceReference remoteResourceReference, MelnevoConnectionDetails melnevoDetails) throws NetworkExceptionBase, InterruptedException {
		String melnevoProject = remoteResourceReference.getMelnevoProject();
		String sapSystemId =
				connectorService.resolveMelnevoIdToSapSystemID(melnevoDetails, melnevoProject);
		String updateId = connectorService.synchronizeAbapProjects(melnevoDetails, sapSystemId);
		if (!waitForAbapSyncToComplete(melnevoDetails, sapSystemId, updateId)) {
			notificationService.reportNotification(getCause(), ENotificationSeverity.ERROR,
					new SapMelnevoSyncTimeoutNotification(sapSystemId));
			return;
		}
		clearPreCommitBranch(remoteResourceReference, melnevoDetails);
		// The fetch is handed to the task executor as its own task with an indirect cause instead
		// of running inside this one.
		taskExecutor.execute(FetchFindingsTask.createForceFetchTask(serviceRegistry,
				ENotificationCause.INDIRECT,
				Collections.singleton(resource),
				false));
	}

	private boolean waitForAbapSyncToComplete(MelnevoConnectionDetails melnevoDetails, String sapSystemId,
											  String updateId) throws NetworkExceptionBase, InterruptedException {
		// With a timeout of 30 the deadline is now plus 30000 ms; each pass sleeps one second,
		// then asks whether the update is still running. Because the status check comes before the
		// deadline check, a sync that ends during the last interval still counts as done, and a
		// timeout of 0 still gets one check after one second.
		long maxTime = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(sapSystemUpdateTimeout);
		while (true) {
			TimeUnit.SECONDS.sleep(DEFAULT_POLLING_INTERVAL_IN_SEC);
			if (!connectorService.isSynchronizingAbapProjects(melnevoDetails, sapSystemId, updateId)) {
				return true;
			}
			if (System.currentTimeMillis() > maxTime) {
				return false;
			}
		}
	}

	/**
	 * A refused clear is only logged, and the caller still queues the fetch; a missing project is
	 * reported with its server and name, while other network errors reach run and are reported
	 * there.
	 */
	private void clearPreCommitBranch(RemoteResourceReference remoteResourceReference,
									  MelnevoConnectionDetails melnevoDetails) throws NetworkExceptionBase {
		URI server = remoteResourceReference.getServerUrl();
		String melnevoProject = remoteResourceReference.getMelnevoProject();
		try {
			String defaultBranch =
					connectorService.getDefaultBranch(melnevoDetails, melnevoProject);
			if (!connectorService.clearPreCommitBranch(melnevoDetails, melnevoProject, defaultBranch)) {
				LOGGER.warn("Not able to delete the pre-commit branch of the user.");
			}
		} catch (ProjectNotFoundException e) {
			notificationService.reportNotification(getCause(), ENotificationSeverity.ERROR,
					new ProjectNotFoundNotification(server, melnevoProject));
		}
	}
}
