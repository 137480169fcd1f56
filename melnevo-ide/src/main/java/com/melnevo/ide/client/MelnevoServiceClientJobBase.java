/*
 * Runs a job that checks a Melnevo server before loading data from it. The connector service is
 * looked up once, when the job is built. The job asks the service for the server's project IDs and
 * calls the subclass's doRun only if the job's project is among them. A missing project shows an
 * error dialog and cancels the job, and network errors are logged.
 */
package com.melnevo.ide.client;

import com.melnevo.ide.MelnevoIDEActivator;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.client.services.IMelnevoConnectorService;
import com.melnevo.ide.commons.servers.MelnevoConnectionDetails;
import com.melnevo.ide.eclipse.plugin.EclipseServiceRegistry;
import com.melnevo.ide.eclipse.util.swt.DisplayUtils;

import java.util.Set;

import org.solmerio.ide.commons.ui.logging.LoggingUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;

/** Base class for jobs that communicate with a Melnevo server. */
public abstract class MelnevoServiceClientJobBase extends ServerDetailsJobBase {

    /** The ID of the project to load data for. */
    protected final String projectId;

    /** The service used to communicate with Melnevo. */
    protected final IMelnevoConnectorService connectorService;

    /** Constructor. */
    public MelnevoServiceClientJobBase(String name, String projectId, MelnevoConnectionDetails serverDetails) {
        super(name, serverDetails);
        this.projectId = projectId;
        // The service must already be registered when the job is constructed, because it is
        // fetched only here.
        this.connectorService = EclipseServiceRegistry.getInstance().getService(IMelnevoConnectorService.class);
    }

    @Override
    protected IStatus run(IProgressMonitor monitor) {
        try {

            // The task has two work units: the project check finishes the first, and doRun covers
            // the second.
            monitor.beginTask("Loading data...", 2);
            monitor.subTask("Checking project existence...");

            Set<String> projectIds = connectorService.getProjects(serverDetails);
            if (!projectIds.contains(projectId)) {
                // Eclipse jobs run off the UI thread, so the dialog is opened through the display.
                DisplayUtils.syncExec(display -> MessageDialog
                        .openError(display.getActiveShell(), "Project does not exist.",
                                "The project '" + projectId + "' does not exist on the server."));
                return Status.CANCEL_STATUS;
            }

            monitor.worked(1);
            monitor.subTask("Receiving data...");
            IStatus status = doRun(monitor);

            monitor.done();
            return status;

        } catch (NetworkExceptionBase e) {
            LoggingUtils.error(MelnevoIDEActivator.getDefault(), e);
        }
        // Reached only after a network error, which is reported as OK.
        return Status.OK_STATUS;
    }

    /**
     * Subclasses load their data here, only after the project check has passed; a thrown network
     * error still ends the job with an OK status.
     */
    protected abstract IStatus doRun(IProgressMonitor monitor) throws NetworkExceptionBase;
}
