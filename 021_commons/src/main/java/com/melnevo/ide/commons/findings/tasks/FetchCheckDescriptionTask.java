/*
 * Background task that makes the check description of one finding available through
 * ICheckDescriptionStoreService, taking it from the store's cache when possible and from the
 * server otherwise. run() first checks the store, keyed by the finding's server URL and type ID. A
 * hit is written back through setCheckDescription, which in CheckDescriptionStoreService re-caches
 * the description and notifies listeners, so listeners hear about it on both paths. On a miss,
 * run() resolves the server credentials and fetchCheckDescription asks the connector. The result
 * is stored, or each kind of failure is turned into its own notification.
 */
package com.melnevo.ide.commons.findings.tasks;

import com.melnevo.ide.commons.client.ApiNotSupportedException;
import com.melnevo.ide.commons.client.CheckDescriptionNotFoundException;
import com.melnevo.ide.commons.client.ProjectNotFoundException;
import com.melnevo.ide.commons.client.services.IMelnevoConnectorService;
import com.melnevo.ide.commons.client.services.MelnevoConnectorUtils;
import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.findings.IdeCheckDescription;
import com.melnevo.ide.commons.findings.services.ICheckDescriptionStoreService;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.TaskBase;
import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.ide.commons.servers.services.IServerCredentialsManager;

import java.net.URI;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.service.shared.client.ServiceCallException;

/**
 * Fetches the description of the check of the given {@link Finding}.
 */
public class FetchCheckDescriptionTask extends TaskBase {

	private static final Logger LOGGER = LogManager.getLogger(FetchCheckDescriptionTask.class);

	private final Finding finding;

	private final ICheckDescriptionStoreService checkDescriptionStoreService;

	private final IMelnevoConnectorService connectorService;

	private final INotificationService notificationService;

	private final IServerCredentialsManager credentialsManager;

	public FetchCheckDescriptionTask(IServiceRegistry serviceRegistry, Finding finding) {
		super(finding, "Loading check description");
		this.finding = finding;
		checkDescriptionStoreService = serviceRegistry.getService(ICheckDescriptionStoreService.class);
		connectorService = serviceRegistry.getService(IMelnevoConnectorService.class);
		notificationService = serviceRegistry.getService(INotificationService.class);
		credentialsManager = serviceRegistry.getService(IServerCredentialsManager.class);
	}

	@Override
	protected void run() {
		LOGGER.traceEntry(null, finding);

		RemoteResourceReference remoteResource = finding.getRemoteResource();
		URI serverUrl = remoteResource.getServerUrl();

		// The lookup key is the server URI, a '#', and the finding's type ID. For example, server
		// URI x and type ID T give the key "x#T". Findings of the same type on the same server
		// therefore share one cached description.
		Optional<IdeCheckDescription> cachedCheckDescription = checkDescriptionStoreService.getCheckDescription(
				serverUrl, finding);
		if (cachedCheckDescription.isPresent()) {
			// On a cache hit the description is set again rather than returned. Setting it fires
			// onCheckDescriptionLoaded, which is the only way listeners learn of it, and does so
			// without contacting the server.
			checkDescriptionStoreService.setCheckDescription(serverUrl, finding, cachedCheckDescription.get());
			LOGGER.traceExit();
			return;
		}

		// Credentials are only needed on a cache miss, so a cached description is delivered even
		// for a server that is no longer configured.
		NamedServerDetails serverDetails = credentialsManager.getServer(serverUrl).orElse(null);
		if (serverDetails == null) {
			LOGGER.debug("Server is unknown: {}", serverUrl);
			notificationService.showServerUrlNotFoundError(serverUrl);
			LOGGER.traceExit();
			return;
		}

		fetchCheckDescription(remoteResource, serverUrl, serverDetails);
		LOGGER.traceExit();
	}

	/**
	 * Trigger a fetching of the check description from Melnevo.
	 */
	private void fetchCheckDescription(RemoteResourceReference remoteResource, URI serverUrl,
			NamedServerDetails serverDetails) {
		try {
			// The project is passed as the plain project name string taken from the remote
			// resource.
			IdeCheckDescription description = connectorService.getCheckDescription(serverDetails,
					remoteResource.getMelnevoProject(), finding);
			// The store notifies listeners synchronously, so they run on this task's thread, not
			// the UI thread.
			checkDescriptionStoreService.setCheckDescription(serverUrl, finding, description);
		} catch (ServiceCallException e) {
			LOGGER.catching(e);

			notificationService.showConnectionError(INotificationService.ECause.DIRECT, remoteResource.getServerUrl(),
					MelnevoConnectorUtils.deduceServerStateFromException(e));
		} catch (ProjectNotFoundException e) {
			// An unknown project is logged only at debug level. The user still sees a
			// project-not-found notification carrying the project ID taken from the exception.
			LOGGER.debug("Project is not known to the Melnevo server", e);
			notificationService.showMelnevoProjectNotFoundError(INotificationService.ECause.DIRECT, serverUrl,
					e.getProjectId());
		} catch (ApiNotSupportedException e) {
			LOGGER.catching(e);

			// The notification includes the lowest server version that supports check
			// descriptions, taken from the exception.
			notificationService.showApiNotSupportedError(INotificationService.ECause.DIRECT, serverUrl,
					e.getLowestSupportedServerVersion(),
					"Check description cannot be loaded because the server does not support this feature");
		} catch (CheckDescriptionNotFoundException e) {
			LOGGER.catching(e);
			// A missing description is shown as a plain user-facing error naming the finding type
			// ID from the exception.
			notificationService.reportUserFriendlyError(
					"No check description found for type ID '" + e.getFindingTypeId() + "'");
		}
	}

}
