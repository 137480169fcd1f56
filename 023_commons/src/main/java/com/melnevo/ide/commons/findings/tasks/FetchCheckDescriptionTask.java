/*
 * Loads the check description for one finding and hands it to the check description store, either
 * by reusing the store's own entry or by asking the Melnevo server. run tries the store first,
 * then resolves connection details for the finding's server and checks that the server is enabled,
 * and only then calls fetchCheckDescription. That method queries the connector and stores the
 * answer. Failures it handles become DIRECT, ERROR notifications instead of exceptions.
 */
package com.melnevo.ide.commons.findings.tasks;

import com.melnevo.ide.commons.client.exceptions.CheckDescriptionNotFoundException;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.client.exceptions.ProjectNotFoundException;
import com.melnevo.ide.commons.client.services.IMelnevoConnectorService;
import com.melnevo.ide.commons.client.services.MelnevoConnectorServiceUtils;
import com.melnevo.ide.commons.findings.IdeCheckDescription;
import com.melnevo.ide.commons.findings.IdeFinding;
import com.melnevo.ide.commons.findings.services.ICheckDescriptionStoreService;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.notification.ENotificationCause;
import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.impl.CheckDescriptionNotFoundNotification;
import com.melnevo.ide.commons.notification.impl.ProjectNotFoundNotification;
import com.melnevo.ide.commons.notification.impl.ServerDisabledNotification;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.TaskBase;
import com.melnevo.ide.commons.servers.MelnevoConnectionDetails;
import com.melnevo.ide.commons.servers.services.IProxyCredentialsService;
import com.melnevo.ide.commons.servers.services.IMelnevoServerManager;
import com.melnevo.ide.commons.servers.services.ITrustedCertificatesService;
import com.melnevo.ide.commons.servers.services.MelnevoServerManagerUtils;

import java.net.URI;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FetchCheckDescriptionTask extends TaskBase {

	private static final Logger LOGGER = LogManager.getLogger(FetchCheckDescriptionTask.class);

	private final IdeFinding finding;
	private final ICheckDescriptionStoreService checkDescriptionStoreService;
	private final IMelnevoConnectorService connectorService;
	private final ITrustedCertificatesService trustedCertificatesStore;
	private final IProxyCredentialsService proxyCredentialsService;
	private final INotificationService notificationService;
	private final IMelnevoServerManager serverManager;

	/**
	 * All collaborators are looked up once from the registry here, and the finding doubles as the
	 * task's subject for TaskBase.
	 */
	public FetchCheckDescriptionTask(IServiceRegistry serviceRegistry, IdeFinding finding) {
		super(finding, "Loading check description");
		this.finding = finding;
		this.checkDescriptionStoreService = serviceRegistry.getService(ICheckDescriptionStoreService.class);
		this.connectorService = serviceRegistry.getService(IMelnevoConnectorService.class);
		this.notificationService = serviceRegistry.getService(INotificationService.class);
		this.serverManager = serviceRegistry.getService(IMelnevoServerManager.class);
		trustedCertificatesStore = serviceRegistry.getService(ITrustedCertificatesService.class);
		proxyCredentialsService = serviceRegistry.getService(IProxyCredentialsService.class);
	}

	@Override
	protected void run() {
		LOGGER.traceEntry(null, finding);
		// The server URL from the finding's remote resource keys both the store lookup and the
		// connection lookup below.
		RemoteResourceReference remoteResource = finding.getRemoteResource();
		URI serverUrl = remoteResource.getServerUrl();

		Optional<IdeCheckDescription> cachedCheckDescription = checkDescriptionStoreService
				.getCheckDescription(serverUrl, finding);
		// On a store hit the same value is set again, so setCheckDescription is called on both the
		// cached and the fetched path, and no request reaches the server.
		if (cachedCheckDescription.isPresent()) {
			checkDescriptionStoreService.setCheckDescription(serverUrl, finding, cachedCheckDescription.get());
			LOGGER.traceExit();
			return;
		}

		// The DIRECT cause and ERROR severity passed here apply to any notification the helper
		// reports, and orElse(null) turns an empty result into the null checked next.
		MelnevoConnectionDetails connectionDetails = MelnevoServerManagerUtils.getConnectionDetailsOrReport(
				serverUrl, serverManager, proxyCredentialsService, trustedCertificatesStore, notificationService,
		ENotificationCause.DIRECT, ENotificationSeverity.ERROR)
				.orElse(null);
		if (connectionDetails == null) {
			LOGGER.debug("Server is unknown: {}", serverUrl);
			LOGGER.traceExit();
			return;
		}

		// Having connection details is not enough: a disabled server gets a
		// ServerDisabledNotification and nothing is fetched.
		if (!serverManager.isServerEnabled(serverUrl)) {
			LOGGER.debug("Server is disabled: {}", serverUrl);
			notificationService.reportNotification(ENotificationCause.DIRECT, ENotificationSeverity.ERROR,
					new ServerDisabledNotification(serverUrl));
			return;
		}

		fetchCheckDescription(remoteResource, connectionDetails);
		LOGGER.traceExit();
	}

	/**
	 * Asks the connector for the description using the connection details, the resource's Melnevo
	 * project and the finding, then stores it under the server URL. Each of the three caught
	 * exception types maps to its own notification, so none of them leaves this method.
	 */
	private void fetchCheckDescription(RemoteResourceReference remoteResource,
			MelnevoConnectionDetails connectionDetails) {
		URI server = remoteResource.getServerUrl();
		try {
			IdeCheckDescription description = connectorService.getCheckDescription(
					connectionDetails, remoteResource.getMelnevoProject(), finding);

			checkDescriptionStoreService.setCheckDescription(server, finding, description);
		} catch (NetworkExceptionBase e) {
			LOGGER.catching(e);
			MelnevoConnectorServiceUtils.reportNetworkException(e, notificationService, ENotificationCause.DIRECT,
					ENotificationSeverity.ERROR);
		} catch (ProjectNotFoundException e) {
			// A project the server does not know is logged only at debug level. The notification
			// carries the server and the project id taken from the exception.
			LOGGER.debug("Project is not known to the Melnevo server", e);
			notificationService.reportNotification(ENotificationCause.DIRECT, ENotificationSeverity.ERROR,
					new ProjectNotFoundNotification(server, e.getProjectId()));
		} catch (CheckDescriptionNotFoundException e) {
			LOGGER.catching(e);
			// Only the finding type id from the exception goes into the notification.
			notificationService.reportNotification(ENotificationCause.DIRECT, ENotificationSeverity.ERROR,
					new CheckDescriptionNotFoundNotification(e.getFindingTypeId()));
		}
	}
}
