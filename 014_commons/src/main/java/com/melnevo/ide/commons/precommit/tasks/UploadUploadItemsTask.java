/*
 * Uploads locally changed and removed files to a server as pre-commit data, waits for the server's
 * analysis, and records the finding changes it reports. The run method invalidates stored results
 * for the target slot, then uploadUploadItems sends updated contents and removed paths, polls for
 * a FindingDelta and converts it into FindingUpdate values. Conversion keeps only findings whose
 * path matches an uploaded item, so each finding is tied back to a local resource. On success the
 * results are stored and a notification is raised; on interruption or a service call failure the
 * same items are stored as failed.
 */
package com.melnevo.ide.commons.precommit.tasks;

import com.melnevo.ide.commons.client.ServiceCallUtils;
import com.melnevo.ide.commons.client.services.IMelnevoConnectorService;
import com.melnevo.ide.commons.client.services.MelnevoConnectorUtils;
import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.findings.FindingUtils;
import com.melnevo.ide.commons.notification.ENotificationCause;
import com.melnevo.ide.commons.notification.Notifications;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.ETaskVisibility;
import com.melnevo.ide.commons.plugin.services.IResourceResolutionService;
import com.melnevo.ide.commons.plugin.services.TaskBase;
import com.melnevo.ide.commons.precommit.FindingUpdate;
import com.melnevo.ide.commons.precommit.TargetSlot;
import com.melnevo.ide.commons.precommit.UploadItem;
import com.melnevo.ide.commons.precommit.UploadTarget;
import com.melnevo.ide.commons.precommit.services.IPreCommitResultsStore;
import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.ide.commons.servers.services.IServerCredentialsManager;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

public class UploadUploadItemsTask extends TaskBase {

	private static final Logger LOGGER = LogManager.getLogger(UploadUploadItemsTask.class);

	/**
	 * Both fields are read by run and by extractFinding, which matches findings against items and
	 * takes the branch from target's base commit.
	 */
	private final UploadTarget target;
	private final Collection<UploadItem> items;

	private final IResourceResolutionService resourceResolutionService;
	private final IServerCredentialsManager credentialsManager;
	private final IMelnevoConnectorService connectorService;
	private final IPreCommitResultsStore preCommitResultsStore;
	private final INotificationService notificationService;

	public UploadUploadItemsTask(IServiceRegistry serviceRegistry, UploadTarget target, Collection<UploadItem> items) {
		super(target.getTargetSlot(), MessageFormat.format("Fetching pre-commit results for {1} @ {0}",
				target.getTargetSlot().getServerUrl(), target.getTargetSlot().getProjectId()),
				ETaskVisibility.OBVIOUS);
		this.target = target;
		this.items = items;
		this.resourceResolutionService = serviceRegistry.getService(IResourceResolutionService.class);
		this.credentialsManager = serviceRegistry.getService(IServerCredentialsManager.class);
		this.connectorService = serviceRegistry.getService(IMelnevoConnectorService.class);
		this.preCommitResultsStore = serviceRegistry.getService(IPreCommitResultsStore.class);
		this.notificationService = serviceRegistry.getService(INotificationService.class);
	}

	@Override
	protected void run() {
		LOGGER.traceEntry(null, target, items);

		TargetSlot targetSlot = target.getTargetSlot();
		try {
			// Invalidation comes first, before the upload and the wait for results.
			preCommitResultsStore.invalidateResults(targetSlot);
			Collection<FindingUpdate> findingUpdates = uploadUploadItems(target, items);
			preCommitResultsStore.storeSuccessfulPreCommitResults(targetSlot, findingUpdates, items);
			notificationService.reportNotification(ENotificationCause.DIRECT,
					Notifications.preCommitResultsAvailable(targetSlot, findingUpdates));
		} catch (InterruptedException e) {
			LOGGER.catching(e);
			preCommitResultsStore.storeFailedPreCommitResults(targetSlot, items);
			// Restores the interrupt flag cleared by the catch so callers can still see the
			// interruption; unlike a service failure, no notification is raised here.
			Thread.currentThread().interrupt();
		} catch (ServiceCallException e) {
			LOGGER.catching(e);
			preCommitResultsStore.storeFailedPreCommitResults(targetSlot, items);
			notificationService.reportNotification(ENotificationCause.DIRECT,
					Notifications.connectionError(targetSlot.getServerUrl(),
							MelnevoConnectorUtils.deduceServerStateFromException(e)));
		} finally {
			LOGGER.traceExit();
		}
	}

	private Collection<FindingUpdate> uploadUploadItems(UploadTarget target, Collection<UploadItem> items)
			throws ServiceCallException, InterruptedException {
		TargetSlot targetSlot = target.getTargetSlot();
		String projectId = targetSlot.getProjectId();
		// If no server is registered for the URL, serverDetails is null and is passed on as is to
		// the connector calls.
		NamedServerDetails serverDetails = (NamedServerDetails) credentialsManager
				.getServer(targetSlot.getServerUrl()).orElse(null);
		CommitDescriptor baseCommit = target.getBaseCommit();

		LOGGER.debug("Uploading pre-commit changes to {} @ {} for {}", projectId, serverDetails, baseCommit);
		// Both arguments come from the same items: updated items send path and contents, removed
		// items send only the path.
		connectorService.uploadPreCommitData(serverDetails, projectId, baseCommit, computeUpdatedPaths(items),
				computeRemovedPaths(items));

		// Poll the server every 5 seconds until the pre-commit analysis results are available
		FindingDelta delta = ServiceCallUtils.pollRepeatedly(() -> {
			LOGGER.debug("Attempting to fetch pre-commit results from {} @ {}", projectId, serverDetails);
			Optional<FindingDelta> result = connectorService.fetchPreCommitResult(serverDetails, projectId);

			if (result.isPresent()) {
				LOGGER.debug("Got pre-commit results");
			} else {
				LOGGER.debug("Got no pre-commit results yet; trying again in 5 seconds");
			}
			return result;
		}, 5, TimeUnit.SECONDS);

		return convertToFindingUpdates(delta);
	}

	/**
	 * Findings in changed code are labelled MISSED; all three groups go into one HashSet, so
	 * updates equal under FindingUpdate's equals are kept once.
	 */
	private Set<FindingUpdate> convertToFindingUpdates(FindingDelta delta) {
		Set<FindingUpdate> findingUpdates = new HashSet<>();

		findingUpdates.addAll(extractFindingUpdates(FindingUpdate.EType.ADDED, delta.getAddedFindings()));
		findingUpdates.addAll(extractFindingUpdates(FindingUpdate.EType.MISSED, delta.getFindingsInChangedCode()));
		findingUpdates.addAll(extractFindingUpdates(FindingUpdate.EType.REMOVED, delta.getRemovedFindings()));

		return findingUpdates;
	}

	private Map<UniformPath, String> computeUpdatedPaths(Collection<UploadItem> uploadItems) {
		// Only items flagged as updated are read; removed items are handled by
		// computeRemovedPaths.
		Set<UploadItem> updatedItems = uploadItems.stream().filter(UploadItem::isUpdated).collect(Collectors.toSet());

		Map<UniformPath, String> updatedPaths = new HashMap<>();
		for (UploadItem uploadItem : updatedItems) {
			org.solmerio.lib.commons.uniformpath.UniformPath path = uploadItem.getRemoteResource().getUniformPath();

			Optional<String> contents = resourceResolutionService.readContents(uploadItem.getLocalResource());
			// When the local contents cannot be read, the path is left out entirely and is sent
			// neither as updated nor as removed.
			contents.ifPresent(it -> updatedPaths.put(path, it));
		}

		return updatedPaths;
	}

	private static Set<UniformPath> computeRemovedPaths(Collection<UploadItem> uploadItems) {
		return uploadItems.stream().filter(UploadItem::isRemoved)
				.map(uploadItem -> uploadItem.getRemoteResource().getUniformPath()).collect(Collectors.toSet());
	}

	private Set<FindingUpdate> extractFindingUpdates(FindingUpdate.EType change,
			Collection<TrackedFinding> trackedFindings) {
		// Findings for which extractFinding returns empty are dropped, so the result can be
		// smaller than trackedFindings.
		return trackedFindings.stream()
				.map(this::extractFinding).filter(Optional::isPresent).map(Optional::get)
				.map(finding -> new FindingUpdate(change, finding)).collect(Collectors.toSet());
	}

	private Optional<Finding> extractFinding(TrackedFinding trackedFinding) {
		// Converts the finding's location path to the library UniformPath type so it can be
		// compared with the remote resource paths of the items.
		org.solmerio.lib.commons.uniformpath.UniformPath uniformPath = UniformPathCompatibilityUtil
				.convert(trackedFinding.getLocation().getUniformPath());

		// Each finding scans all items; if several items share the path, findAny may return any
		// one of them.
		Optional<UploadItem> matchedUploadItem = items.stream()
				.filter(item -> item.getRemoteResource().getUniformPath().equals(uniformPath)).findAny();
		if (!matchedUploadItem.isPresent()) {
			// A finding on a file that was not uploaded in this task is ignored silently, without
			// a warning.
			return Optional.empty();
		}
		// The branch name is taken from the base commit the upload was made against.
		Optional<Finding> finding = FindingUtils.extractFinding(trackedFinding, target.getBaseCommit().getBranchName(),
				matchedUploadItem.get().getLocalResource(), matchedUploadItem.get().getRemoteResource());
		if (!finding.isPresent()) {
			LOGGER.warn("Could not extract finding from DTO: {}", trackedFinding);
		}
		return finding;
	}
}
