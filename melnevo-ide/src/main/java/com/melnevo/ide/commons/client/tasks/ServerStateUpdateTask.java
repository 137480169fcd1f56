/*
 * Checks one server in the background and broadcasts the resulting server state. The constructor
 * fetches four services from the registry and hands TaskBase the server URL as both part of the
 * label and the task's subject, with an INDIRECT cause and UNOBTRUSIVE visibility. run() turns the
 * stored credentials into connection details through MelnevoServerManagerUtils, then asks the
 * connector service to fetch and broadcast the state. The task keeps no result of its own; the
 * state reaches listeners only through the broadcast.
 */
package com.melnevo.ide.commons.client.tasks;

import com.melnevo.ide.commons.client.services.IMelnevoConnectorService;
import com.melnevo.ide.commons.notification.ENotificationCause;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.ETaskVisibility;
import com.melnevo.ide.commons.plugin.services.TaskBase;
import com.melnevo.ide.commons.servers.MelnevoConnectionDetails;
import com.melnevo.ide.commons.servers.MelnevoServerCredentials;
import com.melnevo.ide.commons.servers.services.IProxyCredentialsService;
import com.melnevo.ide.commons.servers.services.ITrustedCertificatesService;
import com.melnevo.ide.commons.servers.services.MelnevoServerManagerUtils;

import java.net.URI;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Updates the state of a single melnevo server. */
public class ServerStateUpdateTask extends TaskBase<URI> {

    private static final Logger LOGGER = LogManager.getLogger(ServerStateUpdateTask.class);

    private final MelnevoServerCredentials serverCredentials;
    private final IMelnevoConnectorService connectorService;
    private final ITrustedCertificatesService trustedCertificatesStore;
    private final IProxyCredentialsService proxyCredentialsService;
    private final INotificationService notificationService;

    public ServerStateUpdateTask(
            IServiceRegistry serviceRegistry,
            MelnevoServerCredentials serverCredentials
    ) {
        // Because super must run first, a null serverCredentials already fails here with a
        // NullPointerException from getServerUrl(), before the requireNonNull below is reached.
        super(
                String.format("Validating server <%s>", serverCredentials.getServerUrl()),
                ENotificationCause.INDIRECT,
                ETaskVisibility.UNOBTRUSIVE, serverCredentials.getServerUrl()
        );
        this.serverCredentials = Objects.requireNonNull(serverCredentials);

        connectorService = serviceRegistry.getService(IMelnevoConnectorService.class);
        trustedCertificatesStore = serviceRegistry.getService(ITrustedCertificatesService.class);
        proxyCredentialsService = serviceRegistry.getService(IProxyCredentialsService.class);
        notificationService = serviceRegistry.getService(INotificationService.class);
    }

    @Override
    protected void run() {
        LOGGER.traceEntry(null, serverCredentials);

        // The proxy credentials, trusted certificates, notification service and this task's cause
        // are passed along, so any problem the utility reports is attributed to this task.
        MelnevoConnectionDetails connectionDetails = MelnevoServerManagerUtils.getConnectionDetailsOrReport(
                serverCredentials,
                proxyCredentialsService,
                trustedCertificatesStore,
                notificationService,
                getCause()
        );

        // The returned state is deliberately not kept; the connector's broadcast event is what
        // informs the rest of the plugin.
        connectorService.getAndBroadcastServerState(connectionDetails);

        LOGGER.traceExit();
    }
}
