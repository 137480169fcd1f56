/*
 * Shared flow for tasks that mark a finding on the server; subclasses supply only the request
 * itself in performBlacklisting. run() resolves connection details for the finding's server and
 * stops early if the server is unknown or disabled, then calls performBlacklisting with the
 * finding's base branch. On success it schedules a forced findings fetch for the finding's local
 * file so the IDE list reloads. On a false result, a rationale demand or a network failure it
 * reports a notification instead.
 */
package com.melnevo.ide.commons.findings.tasks;

import com.google.common.base.Preconditions;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.client.exceptions.RationaleRequiredException;
import com.melnevo.ide.commons.client.services.IMelnevoConnectorService;
import com.melnevo.ide.commons.client.services.MelnevoConnectorServiceUtils;
import com.melnevo.ide.commons.findings.IdeFinding;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.notification.ENotificationCause;
import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.impl.FindingFlaggingFailedNotification;
import com.melnevo.ide.commons.notification.impl.RationaleRequiredNotification;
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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** A Task that can be used to blacklist a finding. */
public abstract class BlacklistFindingTaskBase extends TaskBase<IdeFinding> {

    private static final Logger LOGGER = LogManager.getLogger(BlacklistFindingTaskBase.class);

    /** The finding that is to be blacklisted. */
    protected final IdeFinding finding;
    /** The rationale with which the finding is blacklisted. */
    protected final String rationale;
    /** Service to contact Melnevo. */
    protected final IMelnevoConnectorService connectorService;
    /** Transmits task scheduling calls. */
    private final ITaskExecutor taskExecutor;
    /** Manages notifications to display for the user. */
    private final INotificationService notificationService;
    /** Stores trusted server certificates. */
    private final ITrustedCertificatesService trustedCertificatesStore;
    /** stores the http proxy credentials. */
    private final IProxyCredentialsService proxyCredentialsService;
    /** stores the melnevo server connection details */
    private final IMelnevoServerManager serverManager;
    /** Used to reload the findings list after blacklisting was successful. */
    private final IServiceRegistry serviceRegistry;
    /** True if pre-commit mode. */
    private final boolean usePreCommit;

    /**
     * @param serviceRegistry the registry providing the required services
     * @param finding         the finding that is to be blacklisted
     * @param rationale       the rationale with which the finding is blacklisted
     * @param label           the label of this task
     * @param usePreCommit    whether pre-commit mode is used when reloading the findings
     */
    protected BlacklistFindingTaskBase(
            IServiceRegistry serviceRegistry,
            IdeFinding finding,
            String rationale,
            String label,
            boolean usePreCommit
    ) {
        // A DIRECT cause marks the task as user-triggered, and the finding is the task's subject.
        super(label, ENotificationCause.DIRECT, ETaskVisibility.UNOBTRUSIVE, finding);

        // Checked at construction so that the orElseThrow in run() cannot fire for any finding
        // accepted here; a finding without a base branch fails with IllegalArgumentException
        // instead.
        Preconditions
                .checkArgument(finding.getBaseBranch().isPresent(), "Findings need a base branch to be flagged!");

        this.finding = finding;
        this.rationale = rationale;
        this.usePreCommit = usePreCommit;
        this.serviceRegistry = serviceRegistry;
        // All services are looked up once here and reused on each run.
        notificationService = serviceRegistry.getService(INotificationService.class);
        connectorService = serviceRegistry.getService(IMelnevoConnectorService.class);
        trustedCertificatesStore = serviceRegistry.getService(ITrustedCertificatesService.class);
        proxyCredentialsService = serviceRegistry.getService(IProxyCredentialsService.class);
        serverManager = serviceRegistry.getService(IMelnevoServerManager.class);
        taskExecutor = serviceRegistry.getService(ITaskExecutor.class);

    }

    /**
     * Sends the blacklist command to melnevo.
     *
     * @return true if the blacklisting was successful
     */
    protected abstract boolean performBlacklisting(
            MelnevoConnectionDetails connectionDetails,
            RemoteResourceReference remoteResource,
            String branch
    ) throws NetworkExceptionBase, RationaleRequiredException;

    @Override
    protected void run() {
        LOGGER.traceEntry(null, finding, rationale);

        // try to contact the server...
        RemoteResourceReference remoteResource = finding.getRemoteResource();
        URI server = remoteResource.getServerUrl();
        // The utility receives the notification service and ERROR severity, so an unknown server
        // is reported there; an absent result becomes null for the check below.
        MelnevoConnectionDetails connectionDetails =
                MelnevoServerManagerUtils
                        .getConnectionDetailsOrReport(server,
                                serverManager,
                                proxyCredentialsService,
                                trustedCertificatesStore,
                                notificationService,
                                getCause(),
                                ENotificationSeverity.ERROR
                        ).orElse(null);
        if (connectionDetails == null) {
            LOGGER.debug("Server is unknown: {}", server);
            return;
        }

        // A server that is known but disabled gets its own ERROR notification; connection details
        // alone do not prove the server may be used.
        if (!serverManager.isServerEnabled(server)) {
            LOGGER.debug("Server is disabled: {}", server);
            notificationService.reportNotification(
                    getCause(),
                    ENotificationSeverity.ERROR,
                    new ServerDisabledNotification(server)
            );
            return;
        }

        String baseBranch = finding.getBaseBranch().orElseThrow(IllegalStateException::new);

        try {
            LOGGER.debug("Attempting to flag: {}", finding.getId());
            // The subclass decides which server call to make; the connector offers
            // flagFindingAsFalsePositive and flagFindingAsTolerated, both taking a branch and a
            // rationale.
            boolean wasSuccessfullyBlacklisted =
                    performBlacklisting(connectionDetails, remoteResource, baseBranch);

            if (wasSuccessfullyBlacklisted) {
                LOGGER.debug("Flagging successful.");
                // The reload runs as a separate task through the executor with an INDIRECT cause,
                // so run() does not wait for it. usePreCommit decides whether the refetch uses
                // pre-commit mode.
                taskExecutor.execute(
                        FetchFindingsTask.createForceFetchTask(
                                serviceRegistry,
                                ENotificationCause.INDIRECT,
                                Collections.singleton(finding.getLocalResource()),
                                usePreCommit
                        )
                );
            } else {
                LOGGER.warn("Finding: {} could not be flagged", finding.getId());
                // A false return means the server call completed without an exception but the flag
                // was not set.
                notificationService.reportNotification(
                        ENotificationCause.DIRECT,
                        ENotificationSeverity.ERROR,
                        new FindingFlaggingFailedNotification(server, finding.getId())
                );
            }
        } catch (RationaleRequiredException e) {
            LOGGER.catching(e);
            // A required rationale is reported as a WARNING naming only the server, unlike the
            // ERROR used for other failures.
            notificationService.reportNotification(
                    ENotificationCause.DIRECT,
                    ENotificationSeverity.WARNING,
                    new RationaleRequiredNotification(server)
            );
        } catch (NetworkExceptionBase e) {
            LOGGER.catching(e);
            // Network failures go to the shared reporter with this task's cause and ERROR
            // severity.
            MelnevoConnectorServiceUtils.reportNetworkException(e, notificationService, getCause(),
                    ENotificationSeverity.ERROR);
        } finally {
            LOGGER.traceExit();
        }
    }
}
