/*
 * Loads the description of a finding's check and puts it into the check description store. run
 * first asks the store, and on a hit writes that value back and stops. Otherwise it makes sure the
 * server is known and enabled, and fetchCheckDescription then requests the description from the
 * connector service and stores it. The four caught failures (network error, unknown project,
 * unsupported API and missing description) each become an error notification rather than an
 * exception.
 */
package com.melnevo.ide.commons.findings.tasks;

import com.melnevo.ide.commons.client.exceptions.ApiNotSupportedException;
import com.melnevo.ide.commons.client.exceptions.CheckDescriptionNotFoundException;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.client.exceptions.ProjectNotFoundException;
import com.melnevo.ide.commons.client.services.IMelnevoConnectorService;
import com.melnevo.ide.commons.findings.IdeCheckDescription;
import com.melnevo.ide.commons.findings.IdeFinding;
import com.melnevo.ide.commons.findings.services.ICheckDescriptionStoreService;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.notification.ENotificationCause;
import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.impl.ApiNotSupportedNotification;
import com.melnevo.ide.commons.notification.impl.CheckDescriptionNotFoundNotification;
import com.melnevo.ide.commons.notification.impl.ConnectionFailureNotification;
import com.melnevo.ide.commons.notification.impl.ProjectNotFoundNotification;
import com.melnevo.ide.commons.notification.impl.ServerDisabledNotification;
import com.melnevo.ide.commons.notification.impl.ServerUrlNotFoundNotification;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.TaskBase;
import com.melnevo.ide.commons.servers.AuthenticationInfo;
import com.melnevo.ide.commons.servers.services.IMelnevoServerManager;

import java.net.URI;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;

/** Task that fetches the check description of a finding and stores it in the check description store. */
public class FetchCheckDescriptionTask extends TaskBase {
	private static final Logger LOGGER = LogManager.getLogger(FetchCheckDescriptionTask.class);

	/**
	 * The finding whose check description is loaded; it also supplies the server URL and the
	 * Melnevo project.
	 */
	private final IdeFinding finding;
	private final ICheckDescriptionStoreService checkDescriptionStoreService;
	private final IMelnevoConnectorService connectorService;
	private final INotificationService notificationService;
	private final IMelnevoServerManager serverManager;

	public FetchCheckDescriptionTask(IServiceRegistry serviceRegistry, IdeFinding finding) {
		// The finding goes to the base class together with a fixed progress label.
		super(finding, "Loading check description");

		this.finding = finding;
		checkDescriptionStoreService = serviceRegistry.getService(ICheckDescriptionStoreService.class);
		connectorService = serviceRegistry.getService(IMelnevoConnectorService.class);
		notificationService = serviceRegistry.getService(INotificationService.class);
		serverManager = serviceRegistry.getService(IMelnevoServerManager.class);
	}

	@Override
	protected void run() {
		LOGGER.traceEntry(null, new Object[] { finding });

		RemoteResourceReference remoteResource = finding.getRemoteResource();
		// The server URL comes from the finding's remote resource and is used both for the store
		// lookup and for the credential lookup.
		URI serverUrl = remoteResource.getServerUrl();
		Optional<IdeCheckDescription> cachedCheckDescription = checkDescriptionStoreService.getCheckDescription(
				serverUrl, finding);
		if (cachedCheckDescription.isPresent()) {
			// A cached description is set again unchanged, with no server checks and no network
			// request.
			checkDescriptionStoreService.setCheckDescription(serverUrl, finding, cachedCheckDescription.get());
			LOGGER.traceExit();
			return;
		}

		@Nullable
		AuthenticationInfo authenticationInfo = serverManager.getAuthenticationInfo(serverUrl).orElse(null);
		// Without credentials for the URL, the server counts as unknown. This case and a disabled
		// server both stop the task with an error notification, and nothing is stored.
		if (authenticationInfo == null) {
			LOGGER.debug("Server is unknown: {}", serverUrl);
			notificationService.reportNotification(ENotificationCause.DIRECT, ENotificationSeverity.ERROR,
					new ServerUrlNotFoundNotification(serverUrl));
			LOGGER.traceExit();
			return;
		} else if (!serverManager.isServerEnabled(serverUrl)) {
			LOGGER.debug("Server is disabled: {}", serverUrl);
			notificationService.reportNotification(ENotificationCause.DIRECT, ENotificationSeverity.ERROR,
					new ServerDisabledNotification(serverUrl));
			return;
		}

		// Reached only for a known, enabled server, so authenticationInfo is non-null here.
		fetchCheckDescription(remoteResource, authenticationInfo);

		LOGGER.traceExit();
	}

	private void fetchCheckDescription(RemoteResourceReference remoteResource, AuthenticationInfo authenticationInfo) {
		URI server = remoteResource.getServerUrl();
		try {
			// The request uses the Melnevo project of the finding's remote resource.
			IdeCheckDescription description = connectorService.getCheckDescription(server, authenticationInfo,
					remoteResource.getMelnevoProject(), finding);

			// The store changes only when the request returns; any failure caught below leaves it
			// as it was.
			checkDescriptionStoreService.setCheckDescription(server, finding, description);
		} catch (NetworkExceptionBase e) {
			LOGGER.catching(e);
			// The notification carries the server state recorded in the network exception.
			notificationService.reportNotification(ENotificationCause.DIRECT, ENotificationSeverity.ERROR,
					new ConnectionFailureNotification(server,
							e.getServerState()));
		} catch (ProjectNotFoundException e) {
			// Unlike the other cases, this one is logged at debug level; the notification names
			// the project id the server did not know.
			LOGGER.debug("Project is not known to the Melnevo server", e);
			notificationService.reportNotification(ENotificationCause.DIRECT, ENotificationSeverity.ERROR,
					new ProjectNotFoundNotification(server, e.getProjectId()));
		} catch (ApiNotSupportedException e) {
			LOGGER.catching(e);
			// The lowest server version that supports the request goes into the notification along
			// with a fixed explanation.
			String lowestSupportedServerVersion = e.getLowestSupportedServerVersion();
			notificationService.reportNotification(ENotificationCause.DIRECT, ENotificationSeverity.ERROR,
					new ApiNotSupportedNotification(server, lowestSupportedServerVersion,
							"Check description cannot be loaded because the server does not support this feature"));
		} catch (CheckDescriptionNotFoundException e) {
			LOGGER.catching(e);
			// This notification gets only the finding type id from the exception, not the server
			// URL.
			notificationService.reportNotification(ENotificationCause.DIRECT, ENotificationSeverity.ERROR,
					new CheckDescriptionNotFoundNotification(e.getFindingTypeId()));
		}
	}
}
