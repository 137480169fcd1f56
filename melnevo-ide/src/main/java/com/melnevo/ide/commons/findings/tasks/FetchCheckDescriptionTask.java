/*
 * Loads the description of a finding's check into the check description store, contacting the
 * server only when the store has none. run() first asks the store; on a hit it writes the value
 * back and ends. Otherwise it resolves connection details and stops if the server is unknown or
 * disabled. fetchCheckDescription then asks the connector and stores the result, turning each
 * declared failure into an ERROR notification. The store therefore serves as both the cache and
 * the destination.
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
import com.melnevo.ide.commons.plugin.services.ETaskVisibility;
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

/** Fetches the check description and adds it to the {@link ICheckDescriptionStoreService}. */
public class FetchCheckDescriptionTask extends TaskBase<IdeFinding> {

    private static final Logger LOGGER = LogManager.getLogger(FetchCheckDescriptionTask.class);

    private final IdeFinding finding;
    private final ICheckDescriptionStoreService checkDescriptionStoreService;
    private final IMelnevoConnectorService connectorService;
    /** Stores trusted server certificates. */
    private final ITrustedCertificatesService trustedCertificatesStore;
    /** stores the http proxy credentials. */
    private final IProxyCredentialsService proxyCredentialsService;
    private final INotificationService notificationService;
    private final IMelnevoServerManager serverManager;

    public FetchCheckDescriptionTask(IServiceRegistry serviceRegistry, IdeFinding finding) {
        // A DIRECT cause marks the loading as user-triggered, and the finding is the task's
        // subject.
        super("Loading check description", ENotificationCause.DIRECT, ETaskVisibility.UNOBTRUSIVE, finding);
        this.finding = finding;
        checkDescriptionStoreService = serviceRegistry.getService(ICheckDescriptionStoreService.class);
        connectorService = serviceRegistry.getService(IMelnevoConnectorService.class);
        notificationService = serviceRegistry.getService(INotificationService.class);
        serverManager = serviceRegistry.getService(IMelnevoServerManager.class);
        trustedCertificatesStore = serviceRegistry.getService(ITrustedCertificatesService.class);
        proxyCredentialsService = serviceRegistry.getService(IProxyCredentialsService.class);
    }

    @Override
    protected void run() {
        LOGGER.traceEntry(null, finding);
        RemoteResourceReference remoteResource = finding.getRemoteResource();
        URI serverUrl = remoteResource.getServerUrl();

        Optional<IdeCheckDescription> cachedCheckDescription = checkDescriptionStoreService
                .getCheckDescription(serverUrl, finding);
        if (cachedCheckDescription.isPresent()) {
            // The cached value is set again rather than the method just returning, so whatever
            // setCheckDescription does for a fetched description also happens for a cached one.
            checkDescriptionStoreService.setCheckDescription(serverUrl, finding, cachedCheckDescription.get());
            LOGGER.traceExit();
            return;
        }

        // The utility reports an unknown server through the notification service at ERROR
        // severity; an absent result becomes null.
        MelnevoConnectionDetails connectionDetails =
                MelnevoServerManagerUtils
                        .getConnectionDetailsOrReport(serverUrl,
                                serverManager,
                                proxyCredentialsService,
                                trustedCertificatesStore,
                                notificationService,
                                getCause(),
                                ENotificationSeverity.ERROR
                        ).orElse(null);
        if (connectionDetails == null) {
            LOGGER.debug("Server is unknown: {}", serverUrl);
            LOGGER.traceExit();
            return;
        }

        // check if server is enabled
        if (!serverManager.isServerEnabled(serverUrl)) {
            LOGGER.debug("Server is disabled: {}", serverUrl);
            notificationService.reportNotification(
                    getCause(),
                    ENotificationSeverity.ERROR,
                    new ServerDisabledNotification(serverUrl)
            );
            return;
        }

        // Runs only after a store miss and with a known, enabled server.
        fetchCheckDescription(remoteResource, connectionDetails);
        LOGGER.traceExit();
    }

    private void fetchCheckDescription(
            RemoteResourceReference remoteResource,
            MelnevoConnectionDetails connectionDetails
    ) {
        URI server = remoteResource.getServerUrl();
        try {
            // The project comes from the finding's remote resource, and the finding itself is
            // passed along to identify the check.
            IdeCheckDescription description = connectorService.getCheckDescription(
                    connectionDetails,
                    remoteResource.getMelnevoProject(),
                    finding
            );
            // Stored under the same server URL and finding used for the lookup in run(), so the
            // next run for this finding is served from the store.
            checkDescriptionStoreService.setCheckDescription(server, finding, description);
        } catch (NetworkExceptionBase e) {
            LOGGER.catching(e);
            MelnevoConnectorServiceUtils.reportNetworkException(e, notificationService, getCause(),
                    ENotificationSeverity.ERROR);
        } catch (ProjectNotFoundException e) {
            LOGGER.debug("Project is not known to the Melnevo server", e);
            notificationService.reportNotification(
                    getCause(),
                    ENotificationSeverity.ERROR,
                    new ProjectNotFoundNotification(server, e.getProjectId())
            );
        } catch (CheckDescriptionNotFoundException e) {
            LOGGER.catching(e);
            notificationService.reportNotification(getCause(), ENotificationSeverity.ERROR, new CheckDescriptionNotFoundNotification(
                    e.getFindingTypeId()
            ));
        }
    }
}
