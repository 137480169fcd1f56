/*
 * Turns a set of selected IDE resources into a PreCommitSession that maps each upload target to
 * the changed files to upload, with server limits attached. determineScope groups each resource's
 * project by its TargetSlot, built from the project settings. buildSession then opens one checkout
 * per project and finds a base commit for each checkout. It hands these to one SlotChangeCollector
 * per slot and closes every opened checkout at the end. The result or a FaultyValuesException
 * reaches the caller only through the callback given to the constructor.
 */
package com.melnevo.ide.commons.precommit.tasks;

import com.google.common.base.Joiner;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Ordering;
import com.google.common.collect.SetMultimap;
import com.melnevo.ide.commons.client.services.IMelnevoConnectorService;
import com.melnevo.ide.commons.mappings.IDEProjectSettings;
import com.melnevo.ide.commons.mappings.services.IIDEProjectSettingsService;
import com.melnevo.ide.commons.model.IIDEProject;
import com.melnevo.ide.commons.model.IPhysicalResource;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.ITaskCallback;
import com.melnevo.ide.commons.plugin.services.TaskBase;
import com.melnevo.ide.commons.precommit.PreCommitSession;
import com.melnevo.ide.commons.precommit.TargetSlot;
import com.melnevo.ide.commons.precommit.UploadItem;
import com.melnevo.ide.commons.precommit.UploadTarget;
import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.ide.commons.servers.services.IMelnevoServerManager;
import com.melnevo.ide.commons.vcs.ICheckout;
import com.melnevo.ide.commons.vcs.services.ICheckoutFactory;
import com.melnevo.ide.commons.vcs.services.ISupportedCheckout;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.data.PreCommitServerLimits;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;

/** Collects the set of files from the selected resources to upload to Melnevo. */
public class CollectUploadItemsTask extends TaskBase {

	private static final Logger LOGGER = LogManager.getLogger(CollectUploadItemsTask.class);

	/**
	 * Must not be empty: doRun rejects an empty set before any checkout is opened. The same set is
	 * turned into references that filter each slot's changes.
	 */
	private final Set<IPhysicalResource> selectedResources;

	/**
	 * When false, projects without a usable Melnevo configuration are skipped silently. When true,
	 * they abort the whole collection.
	 */
	private final boolean failOnNonMelnevoResources;

	/**
	 * Gets exactly one call per run: success with the built session, or error with the
	 * FaultyValuesException.
	 */
	private final ITaskCallback<PreCommitSession> callback;

	private final ICheckoutFactory checkoutFactory;

	private final IMelnevoServerManager serverManager;

	private final IMelnevoConnectorService connectorService;

	private final IIDEProjectSettingsService projectSettingsService;

	private final INotificationService notificationService;

	/**
	 * Kept only so each SlotChangeCollector can look up its own services.
	 */
	private final IServiceRegistry serviceRegistry;

	/**
	 * @param failOnNonMelnevoResources
	 *            whether the search for possible upload items should fail (or just skip the resources) if non-Melnevo
	 *            resources are selected
	 */
	public CollectUploadItemsTask(IServiceRegistry serviceRegistry, Set<IPhysicalResource> selectedResources,
			boolean failOnNonMelnevoResources, ITaskCallback<PreCommitSession> callback) {
		// All services are fetched once here, so the registry must already provide them when the
		// task is created, not when it runs.
		super(CollectUploadItemsTask.class, "Collecting files for pre-commit analysis");
		this.selectedResources = selectedResources;
		this.failOnNonMelnevoResources = failOnNonMelnevoResources;
		this.callback = callback;
		this.checkoutFactory = serviceRegistry.getService(ICheckoutFactory.class);
		this.serverManager = serviceRegistry.getService(IMelnevoServerManager.class);
		this.connectorService = serviceRegistry.getService(IMelnevoConnectorService.class);
		this.projectSettingsService = serviceRegistry.getService(IIDEProjectSettingsService.class);
		this.notificationService = serviceRegistry.getService(INotificationService.class);
		this.serviceRegistry = serviceRegistry;
	}

	@Override
	protected void run() {
		LOGGER.traceEntry();

		try {
			// Only FaultyValuesException is turned into a callback error. Any other runtime
			// exception leaves run without calling the callback.
			callback.success(LOGGER.traceExit(doRun()));
		} catch (FaultyValuesException e) {
			callback.error(LOGGER.traceExit(e));
		}
	}

	private PreCommitSession doRun() throws FaultyValuesException {
		LOGGER.debug("Collecting upload items for selected resources {}.",
				() -> selectedResources.stream().map(IPhysicalResource::toReference).collect(Collectors.toList()));

		if (selectedResources.isEmpty()) {
			throw new FaultyValuesException("No resources have been selected.");
		}

		// The session is fully built, and its checkouts closed, before any server limits are
		// requested.
		PreCommitSession session = buildSession();

		return augmentSessionWithServerLimits(session);
	}

	private PreCommitSession buildSession() throws FaultyValuesException {
		// With failOnNonMelnevoResources false the scope can be empty. In that case no checkout is
		// opened and the session gets an empty target map.
		Scope scope = determineScope();

		// Each checkout is put here as soon as it is opened. The finally block can then close
		// those already opened even when a later project fails.
		Map<IIDEProject, ICheckout> checkoutsByMappingRoot = new HashMap<>();
		try {
			for (IIDEProject mappingRoot : scope.getMappingRoots()) {
				// A RepositoryException while opening is first reported to the user by
				// tryToOpenCheckout. Both that case and a project outside version control end up
				// here with the sorted display names of the supported systems.
				ICheckout checkout = tryToOpenCheckout(mappingRoot).orElseThrow(() -> {
					ImmutableList<? extends ISupportedCheckout> supportedCheckouts = checkoutFactory.getSupportedCheckouts();
					ImmutableList<String> supportedCheckoutNames = Ordering.natural().immutableSortedCopy(Iterables.transform(supportedCheckouts,
							ISupportedCheckout::getDisplayName));
					return new FaultyValuesException(MessageFormat.format(
							"Not all selected projects are under version control. The following version-control systems are supported: {0}.",
							Joiner.on(", ").join(supportedCheckoutNames)));
				});
				LOGGER.debug("Adding checkout {} to mapping root {}", () -> checkout,
						() -> mappingRoot.getRootDirectory().toReference());
				checkoutsByMappingRoot.put(mappingRoot, checkout);
			}

			List<ResourceReference> selectedReferences = CollectionUtils.map(selectedResources, IPhysicalResource::toReference);
			Map<UploadTarget, Set<UploadItem>> uploadsByTarget = new HashMap<>();
			for (TargetSlot slot : scope.getTargetSlots()) {
				// Every mapping root of the scope was opened above, so the lookup finds a checkout
				// for each. Collecting into a set merges checkouts that compare equal.
				Set<ICheckout> checkouts = scope.getMappingRoots(slot).stream().map(checkoutsByMappingRoot::get).collect(Collectors.toSet());
				// A fresh collector per slot keeps base commits and changes of different slots
				// apart.
				SlotChangeCollector changeCollector = new SlotChangeCollector(serviceRegistry, slot, selectedReferences);
				for (ICheckout checkout : checkouts) {
					Pair<String, List<CommitDescriptor>> baseCommitPair = collectBaseCommits(slot, checkout);
					LOGGER.debug("Adding base commit candidates {} for local revision {} to checkout {}",
							baseCommitPair::getSecond, baseCommitPair::getFirst, () -> checkout);
					changeCollector.add(checkout, baseCommitPair.getFirst(), baseCommitPair.getSecond());
				}
				// buildUploadTarget runs first and may throw when the slot's checkouts track
				// different remote branches. buildUploadItems then still needs the checkouts open,
				// which the finally block guarantees.
				uploadsByTarget.put(changeCollector.buildUploadTarget(), changeCollector.buildUploadItems());
			}
			LOGGER.debug("Collected upload items {}", uploadsByTarget);

			return new PreCommitSession(uploadsByTarget);
		} finally {
			// Runs on success and on any exception thrown while building, so no checkout stays
			// open.
			closeCheckouts(checkoutsByMappingRoot.values());
		}
	}

	/**
	 * Groups the mapping root of each selected resource by its target slot. A resource outside any
	 * project always fails. A project without a usable slot is skipped unless
	 * failOnNonMelnevoResources is set, so the scope can end up empty.
	 */
	private Scope determineScope() throws FaultyValuesException {
		Scope scope = new Scope();

		for (IPhysicalResource selectedResource : selectedResources) {
			// A resource outside any project fails the run whatever failOnNonMelnevoResources
			// says.
			IIDEProject mappingRoot = selectedResource.getIDEProject().orElseThrow(
					() -> new FaultyValuesException("Not all selected resources are located within a project."));
			Optional<TargetSlot> slot = determineTargetSlot(mappingRoot);

			if (!slot.isPresent()) {
				if (!failOnNonMelnevoResources) {
					continue;
				}
				throw new FaultyValuesException("Not all selected projects have a Melnevo project configured.");
			}

			LOGGER.trace("Adding mapping root {} to slot {}", () -> mappingRoot.getRootDirectory().toReference(),
					slot::get);
			// Several selected files in the same project add the same (slot, project) pair, which
			// the set multimap stores once.
			scope.add(slot.get(), mappingRoot);
		}

		return scope;
	}

	/**
	 * Empty when settings are missing, Melnevo is disabled, server or project is unset, or the
	 * server ID is unknown to the server manager.
	 */
	private Optional<TargetSlot> determineTargetSlot(IIDEProject ideProject) {
		// A missing settings object is treated like a disabled project, not as an error.
		IDEProjectSettings settings = projectSettingsService.getSettings(ideProject);
		if (settings == null || !settings.isMelnevoEnabled()) {
			return Optional.empty();
		} else if (settings.getMelnevoServer() == null || settings.getMelnevoProject() == null) {
			return Optional.empty();
		}

		// A configured server ID the server manager no longer knows also counts as unconfigured.
		NamedServerDetails server = serverManager.getServer(settings.getMelnevoServer());
		if (server == null) {
			return Optional.empty();
		}

		// The slot combines the project's server and Melnevo project with the pre-commit branch
		// taken from the server details.
		return Optional
				.of(new TargetSlot(settings.getMelnevoServer(), settings.getMelnevoProject(), server.getPreCommitBranch()));
	}

	/**
	 * Holds all data required for processing pre-commit uploads. A scope collects the {@link IIDEProject mapping roots}
	 * by their {@link TargetSlot}.
	 */
	private static class Scope {
		/**
		 * Keys are the slots and values the projects. A project appears once per slot, however
		 * many of its resources were selected.
		 */
		private final SetMultimap<TargetSlot, IIDEProject> mappingRootsBySlot = HashMultimap.create();

		private void add(TargetSlot slot, IIDEProject project) {
			mappingRootsBySlot.put(slot, project);
		}

		private Collection<IIDEProject> getMappingRoots() {
			// Returns a view over all entries, so a project listed under two slots appears twice
			// here.
			return mappingRootsBySlot.values();
		}

		private Set<TargetSlot> getTargetSlots() {
			return mappingRootsBySlot.keySet();
		}

		private Set<IIDEProject> getMappingRoots(TargetSlot slot) {
			return mappingRootsBySlot.get(slot);
		}
	}

	private Optional<? extends ICheckout> tryToOpenCheckout(IIDEProject ideProject) {
		try {
			// Returns an empty Optional when the factory has no checkout for the project.
			return checkoutFactory.openCheckout(ideProject);
		} catch (RepositoryException e) {
			// The repository error is shown to the user here, because the caller replaces it with
			// a generic version-control message.
			notificationService.reportUserFriendlyError(e.getLocalizedMessage());
			return Optional.empty();
		}
	}

	/**
	 * Asks the checkout for up to ten recent revisions and tries them in the order returned. It
	 * returns the first revision for which the server reports at least one commit. For example, if
	 * the server knows none of the first two revisions but knows the third, the result pairs the
	 * third revision with the commits mapped to it.
	 */
	private Pair<String, List<CommitDescriptor>> collectBaseCommits(TargetSlot slot, ICheckout checkout)
			throws FaultyValuesException {
		try {
			final int MAX_ATTEMPS = 10;
			List<String> revisions = checkout.getMostRecentRevisions(MAX_ATTEMPS);

			for (String revision : revisions) {
				NamedServerDetails serverDetails = serverManager.getServer(slot.getServerId());
				List<CommitDescriptor> commits = connectorService.mapRevisionToCommits(serverDetails, slot.getProjectId(), revision);
				if (!commits.isEmpty()) {
					return Pair.createPair(revision, commits);
				}
			}
			// Reached when the revision list is empty or no listed revision mapped to a server
			// commit.
			throw new FaultyValuesException(
					"Could not determine base commit. Possible Reasons: " + MessageFormat.format("Local branch is more than {0} commits ahead of the server. ", MAX_ATTEMPS)
							+ " Or the server has not finished the analysis");
		} catch (RepositoryException e) {
			// Both failure kinds are shown to the user and also rethrown, so the run stops with
			// the same message.
			String message = "Could not determine base commit: There was an error when reading from the local repository.";
			notificationService.error(message, e);
			throw new FaultyValuesException(message, e);
		} catch (ServiceCallException e) {
			String message = "Could not determine base commit: Melnevo server not reachable or analysis not finished";
			notificationService.error(message, e);
			throw new FaultyValuesException(message, e);
		}
	}

	/**
	 * Groups targets by server ID so limits are fetched once per server. Three targets, two on
	 * server A and one on server B, cause two limit requests.
	 */
	private PreCommitSession augmentSessionWithServerLimits(PreCommitSession session) {
		Map<UploadTarget, PreCommitServerLimits> serverLimitsByTarget = new HashMap<>();

		Set<UploadTarget> uploadTargets = session.getUploadTargets();
		Map<String, Set<UploadTarget>> targetsByServerId = uploadTargets.stream()
				.collect(Collectors.groupingBy(t -> t.getTargetSlot().getServerId(), Collectors.toSet()));
		for (Map.Entry<String, Set<UploadTarget>> targetsForServerId : targetsByServerId.entrySet()) {
			String serverId = targetsForServerId.getKey();
			Set<UploadTarget> uploadTargetsWithServerId = targetsForServerId.getValue();

			// When no limits can be obtained for a server, its targets get no entry in the map and
			// the session is still returned.
			determineServerLimits(serverId).ifPresent(serverLimits -> {
				for (UploadTarget uploadTarget : uploadTargetsWithServerId) {
					serverLimitsByTarget.put(uploadTarget, serverLimits);
				}
			});
		}

		return session.withServerLimits(serverLimitsByTarget);
	}

	/**
	 * Each failure becomes an empty result: unknown server ID (warned), failed service call
	 * (logged), or a null limits object.
	 */
	private Optional<PreCommitServerLimits> determineServerLimits(String serverId) {
		NamedServerDetails server = serverManager.getServer(serverId);
		if (server == null) {
			LOGGER.warn("Unknown server ID: {}.", serverId);
			return Optional.empty();
		}

		try {
			PreCommitServerLimits serverLimits = connectorService.getPreCommitServerLimits(server);
			LOGGER.debug("Got server limits: {}", serverLimits);
			return Optional.ofNullable(serverLimits);
		} catch (ServiceCallException e) {
			LOGGER.catching(e);
			return Optional.empty();
		}
	}

	/**
	 * A close failure is only warned about. The remaining checkouts still get closed, and an
	 * exception already leaving buildSession is not replaced.
	 */
	private void closeCheckouts(Collection<ICheckout> checkouts) {
		for (ICheckout openCheckout : checkouts) {
			try {
				openCheckout.close();
			} catch (IOException e) {
				notificationService.warn(e.getLocalizedMessage(), e);
			}
		}
	}

}
