/*
 * Shared base for fetchers that read already tracked findings from the server instead of running
 * an analysis. fetchFindingsDtos checks for cancellation, builds a commit descriptor from the
 * mapped branch or an unbranched one, asks the connector for the findings under the remote uniform
 * path, and checks for cancellation again. A missing project or any other network failure records
 * a NETWORK fetch failure for the local resource and reports a notification with the fetch cause.
 * It is then rethrown as an InterruptedException, so subclasses only have to handle interruption.
 * A cancellation records a CANCELED failure state.
 */
package com.melnevo.ide.commons.findings.tasks.fetcher;

import com.melnevo.ide.commons.client.exceptions.BranchNotFoundException;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.client.exceptions.ProjectNotFoundException;
import com.melnevo.ide.commons.client.services.IMelnevoConnectorService;
import com.melnevo.ide.commons.findings.EFindingFetchError;
import com.melnevo.ide.commons.findings.services.IFindingFetchStateService;
import com.melnevo.ide.commons.mappings.ResourceMappingResult;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.notification.ENotificationCause;
import com.melnevo.ide.commons.notification.Notifications;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.TaskBase;
import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.index.findings.calculation.FindingsWithCount;

import java.util.Collection;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;

/**
 * Base class for findings fetcher implementations that fetch already tracked findings. Implements common methods like
 * reporting network errors.
 */
/* package */ abstract class LiveFindingsFetcherBase extends FindingsFetcherBase {

	private static final Logger LOGGER = LogManager.getLogger(LiveFindingsFetcherBase.class);

	protected final INotificationService notificationService;

	protected final IMelnevoConnectorService connectorService;

	/**
	 * Holds the per-resource fetch outcome that the UI reads; both the failure paths and the
	 * cancellation path write to it.
	 */
	protected final IFindingFetchStateService findingStateService;

	/* package */ LiveFindingsFetcherBase(IServiceRegistry serviceRegistry, Collection<ResourceReference> fetchResources,
									   ENotificationCause causeForFetchingFindings,
									   TaskBase ownerTask) {
		super(fetchResources, causeForFetchingFindings, ownerTask);
		notificationService = serviceRegistry.getService(INotificationService.class);
		connectorService = serviceRegistry.getService(IMelnevoConnectorService.class);
		findingStateService = serviceRegistry.getService(IFindingFetchStateService.class);
	}

	protected final List<TrackedFinding> fetchFindingsDtos(NamedServerDetails server,
														   ResourceMappingResult mappingResult,
														   ResourceReference localResource,
														   RemoteResourceReference remoteResource,
														   boolean includeSubPaths)
			throws InterruptedException, BranchNotFoundException {
		LOGGER.debug("Fetching findings from server for {}", remoteResource);
		// Checked both before the request and after it, so a cancellation that happens during the
		// server call is still seen before any findings are returned.
		checkIfTaskCanceled(localResource);
		CommitDescriptor commit;
		if (remoteResource.getBranch().isPresent()) {
			commit = CommitDescriptor.latestOnBranch(remoteResource.getBranch().get());
		} else {
			// With no branch in the mapping, the descriptor uses the largest possible timestamp so
			// that it lies after every commit.
			commit = CommitDescriptor.createUnbranchedDescriptor(Long.MAX_VALUE);
		}
		try {
			FindingsWithCount fetchedFindings = connectorService.getFindings(server,
					remoteResource.getMelnevoProject(),
					remoteResource.getUniformPath(), true, commit, includeSubPaths,
					null);
			List<TrackedFinding> findingDtos = fetchedFindings.getFindings();
			LOGGER.debug("Got {} findings.", findingDtos.size());
			checkIfTaskCanceled(localResource);
			return findingDtos;
		} catch (ProjectNotFoundException e) {
			// Handled separately from the generic network case so that the user gets a
			// project-not-found notification instead of a connection error.
			LOGGER.debug("Project is not known to the Melnevo server", e);
			findingStateService.setFindingsFetchFailure(localResource, EFindingFetchError.NETWORK, "Project is not known to the Melnevo server");
			notificationService
					.reportNotification(causeForFetchingFindings, Notifications
							.projectNotFound(remoteResource.getServerUrl(), remoteResource.getMelnevoProject()));
			// Turned into an InterruptedException so callers treat it like a stop, the same as in
			// the network case below.
			throw new InterruptedException("Project is not known to the Melnevo server");
		} catch (NetworkExceptionBase e) {
			LOGGER.catching(e);
			findingStateService.setFindingsFetchFailure(localResource, EFindingFetchError.NETWORK, e.getMessage());
			// The connection-error notification takes its server URL from the mapping result, not
			// from the remote resource.
			notificationService.reportNotification(causeForFetchingFindings, Notifications
					.connectionError(mappingResult.getServerUrl(), e.getServerState()));
			throw new InterruptedException("Server communication problems");
		}
	}

	@Override
	protected void onTaskCanceled(ResourceReference resourceReference) {
		// Gives a resource that is left pending when the task is cancelled a final CANCELED state.
		findingStateService.setFindingsFetchFailure(resourceReference, EFindingFetchError.CANCELED, "Fetching findings canceled.");
	}

}
