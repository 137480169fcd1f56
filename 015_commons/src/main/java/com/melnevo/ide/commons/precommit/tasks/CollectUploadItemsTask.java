/*
 * Turns the selected local resources into a PreCommitSession for pre-commit analysis.
 * determineScope maps each resource to mapping roots and groups those roots by TargetSlot (server
 * URL, project id, pre-commit branch). buildSession then opens one checkout per mapping root.
 * getUploadsByTarget finds, for each checkout, a local revision the server already knows, and lets
 * a SlotChangeCollector build each slot's upload target and items. Server limits are attached per
 * server URL at the end. Every failure surfaces as FaultyValuesException, which run hands to the
 * callback's error path instead of success.
 */
package com.melnevo.ide.commons.precommit.tasks;

import com.google.common.base.Joiner;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Ordering;
import com.google.common.collect.SetMultimap;
import com.melnevo.ide.commons.client.exceptions.ProjectNotFoundException;
import com.melnevo.ide.commons.client.services.IMelnevoConnectorService;
import com.melnevo.ide.commons.mappings.ResourceMappingResult;
import com.melnevo.ide.commons.mappings.services.IResourceMappingService;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.notification.ENotificationCause;
import com.melnevo.ide.commons.notification.Notifications;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.ITaskCallback;
import com.melnevo.ide.commons.plugin.services.TaskBase;
import com.melnevo.ide.commons.plugin.tasks.FaultyValuesException;
import com.melnevo.ide.commons.precommit.PreCommitSession;
import com.melnevo.ide.commons.precommit.PreCommitUtils;
import com.melnevo.ide.commons.precommit.TargetSlot;
import com.melnevo.ide.commons.precommit.UploadItem;
import com.melnevo.ide.commons.precommit.UploadTarget;
import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.ide.commons.servers.services.IServerCredentialsManager;
import com.melnevo.ide.commons.vcs.CheckoutException;
import com.melnevo.ide.commons.vcs.ICheckout;
import com.melnevo.ide.commons.vcs.RevisionDescriptor;
import com.melnevo.ide.commons.vcs.services.ICheckoutFactory;
import com.melnevo.ide.commons.vcs.services.ISupportedCheckout;

import java.net.URI;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.data.PreCommitServerLimits;

/**
 * Collects {@link UploadItem}s for the given set of selected resources.
 */
public class CollectUploadItemsTask extends TaskBase {

	private static final Logger LOGGER = LogManager.getLogger(CollectUploadItemsTask.class);

	/**
	 * The maximum number of most recent local revisions that are checked for a matching commit on the server.
	 */
	private static final int MAX_NUMBER_CHANGESET_REVISIONS = 10;

	/**
	 * Inputs fixed at construction: the resources to analyse, whether resources on an unknown
	 * server abort the run or are skipped, and the receiver of the outcome.
	 */
	private final Set<ResourceReference> selectedResources;
	private final boolean failOnNonMelnevoResources;
	private final ITaskCallback<PreCommitSession> callback;

	/**
	 * The registry is kept as well as the services looked up from it, because each
	 * SlotChangeCollector is created with it.
	 */
	private final IServiceRegistry serviceRegistry;
	private final INotificationService notificationService;
	private final ICheckoutFactory checkoutFactory;
	private final IServerCredentialsManager credentialsManager;
	private final IMelnevoConnectorService connectorService;
	private final IResourceMappingService mappingService;

	/**
	 * Constructor.
	 *
	 * @param serviceRegistry The {@link IServiceRegistry} for accessing business services.
	 * @param selectedResources  The set of resources that should be analyzed.
	 * @param failOnNonMelnevoResources   Whether to fail if a mapped resource has no known Melnevo server,
	 *                           instead of skipping it.
	 * @param callback    The callback to receive the upload items.
	 */
	public CollectUploadItemsTask(IServiceRegistry serviceRegistry, Set<ResourceReference> selectedResources,
								  boolean failOnNonMelnevoResources, ITaskCallback<PreCommitSession> callback)
	{
		// The class literal serves as the token, so every instance of this task carries the same
		// token rather than a fresh object.
		super(CollectUploadItemsTask.class, "Collecting files for pre-commit analysis");
		this.selectedResources = selectedResources;
		this.failOnNonMelnevoResources = failOnNonMelnevoResources;
		this.callback = callback;
		this.serviceRegistry = serviceRegistry;

		// Services are looked up once here and reused by all later steps.
		notificationService = serviceRegistry.getService(INotificationService.class);
		checkoutFactory = serviceRegistry.getService(ICheckoutFactory.class);
		credentialsManager = serviceRegistry.getService(IServerCredentialsManager.class);
		connectorService = serviceRegistry.getService(IMelnevoConnectorService.class);
		mappingService = serviceRegistry.getService(IResourceMappingService.class);
	}

	@Override
	protected void run() {
		LOGGER.traceEntry(null, selectedResources, failOnNonMelnevoResources);
		try {
			// Cancellation is checked only before the work starts; a task cancelled at this point
			// calls neither success nor error. Exceptions other than FaultyValuesException are not
			// caught and leave start() without reaching the callback.
			if (!isCancelRequested()) {
				callback.success(LOGGER.traceExit(doRun()));
			}
		} catch (FaultyValuesException e) {
			callback.error(LOGGER.traceExit(e));
		}
	}

	/**
	 * An empty selection is rejected up front. A session without upload items is still returned,
	 * but only after the user has been notified.
	 */
	private PreCommitSession doRun() throws FaultyValuesException {
		LOGGER.debug("Collecting upload items for selected resources {}.", selectedResources);
		if (selectedResources.isEmpty()) {
			throw new FaultyValuesException("No resources have been selected.");
		}

		PreCommitSession session = buildSession();
		if (session.hasNoUploadItems()) {
			notificationService.reportNotification(ENotificationCause.DIRECT, Notifications.emptyPreCommitMessage());
		}
		return augmentSessionWithServerLimits(session);
	}

	/**
	 * A mapping root without an openable checkout fails the whole build. The message lists the
	 * display names of the supported version-control systems, sorted naturally and joined with ",
	 * ".
	 */
	private PreCommitSession buildSession() throws FaultyValuesException {
		Scope scope = determineScope();

		// Besides feeding getUploadsByTarget, this map records what the finally block must close,
		// so checkouts opened before a later failure are still closed.
		Map<ResourceReference, ICheckout> checkoutsByMappingRoot = new HashMap<>();
		try {
			for (ResourceReference mappingRoot : scope.getMappingRoots()) {
				// When a CheckoutException occurs, tryToOpenCheckout has already notified the
				// user; an empty result from the factory fails here without a notification.
				ICheckout checkout = tryToOpenCheckout(mappingRoot).orElseThrow(() -> {
					List<? extends ISupportedCheckout> supportedCheckouts = checkoutFactory.getSupportedCheckouts();
					ImmutableList<String> supportedCheckoutNames =
							Ordering.natural().immutableSortedCopy(Iterables.transform(supportedCheckouts,
									ISupportedCheckout::getDisplayName));
					return new FaultyValuesException(MessageFormat.format(
							"Not all selected projects are under version control. The following version-control systems are supported: {0}.",
							Joiner.on(", ").join(supportedCheckoutNames)));
				});

				LOGGER.debug("Adding checkout {} to mapping root {}", checkout, mappingRoot);
				checkoutsByMappingRoot.put(mappingRoot, checkout);
			}

			ImmutableMap<UploadTarget, ImmutableSet<UploadItem>> uploadsByTarget =
					getUploadsByTarget(scope, checkoutsByMappingRoot);

			LOGGER.debug("Collected upload items {}", uploadsByTarget);

			return new PreCommitSession(uploadsByTarget);
		} finally {
			Collection<ICheckout> checkouts = checkoutsByMappingRoot.values();
			LOGGER.debug("Closing checkouts {}", checkouts);
			closeCheckouts(checkouts);
		}
	}

	/**
	 * Collects the upload items for each target slot of the given scope, using the already opened checkouts.
	 */
	private ImmutableMap<UploadTarget, ImmutableSet<UploadItem>> getUploadsByTarget(Scope scope,
																					Map<ResourceReference, ICheckout> checkoutsByMappingRoot) throws FaultyValuesException {
		// Works one slot at a time: it fetches the project's file extensions from the server,
		// gathers the distinct checkouts of the slot's mapping roots, and adds each checkout with
		// its base-commit candidates to the slot's collector. A ServiceCallException while
		// fetching extensions aborts everything.
		ImmutableMap.Builder<UploadTarget, ImmutableSet<UploadItem>> uploadsByTarget = ImmutableMap.builder();

		for (TargetSlot slot : scope.getTargetSlots()) {
			Set<String> fileExtensionsForProject;
			try {
				fileExtensionsForProject = connectorService.getFileExtensionsForProject(
						credentialsManager.getServer(slot.getServerUrl()).orElse(null), slot.getProjectId());
			} catch (ServiceCallException e) {
				throw new FaultyValuesException("Error obtaining file extensions from server", e);
			}
			Set<ResourceReference> mappingRoots = scope.getMappingRoots(slot);
			// Collecting into a set means two mapping roots that map to the same checkout object
			// are only processed once.
			Set<ICheckout> checkouts = mappingRoots.stream()
					.map(checkoutsByMappingRoot::get)
					.collect(Collectors.toSet());
			SlotChangeCollector changeCollector = new SlotChangeCollector(serviceRegistry, slot, selectedResources,
					mappingRoots, fileExtensionsForProject);

			for (ICheckout checkout : checkouts) {
				BaseCommitsCandidates possibleBaseCommits = collectBaseCommits(slot, checkout);

				// The arguments are suppliers, so the candidates and revision are only read when
				// debug logging is enabled.
				LOGGER.debug("Adding base commit candidates {} for local revision {} to checkout {}",
						possibleBaseCommits::getCandidates, possibleBaseCommits::getRevisionDescriptor, () -> checkout);
				changeCollector.add(checkout, possibleBaseCommits.revisionDescriptor, possibleBaseCommits.candidates);
			}

			uploadsByTarget.put(changeCollector.buildUploadTarget(), changeCollector.buildUploadItems());
		}

		return uploadsByTarget.build();
	}

	private Scope determineScope() throws FaultyValuesException {
		// Each selected resource may yield several potential mapping roots; only successful
		// mappings are kept, and the set merges equal results.
		Set<ResourceMappingResult> mappingResults =
				selectedResources.stream().
						flatMap(selectedResource ->
								mappingService.findPotentialMappingRoots(selectedResource).stream())
						.map(mappingService::map)
						.filter(ResourceMappingResult::isSuccessful)
						.collect(Collectors.toSet());

		// This check fires only when no mapping at all succeeded; resources that fail to map
		// alongside successful ones are dropped silently.
		if (mappingResults.isEmpty()) {
			throw new FaultyValuesException(
					"Not all selected resources can be mapped to a resource on the Melnevo server.");
		}

		Scope scope = new Scope();
		for (ResourceMappingResult mappingResult : mappingResults) {
			Optional<TargetSlot> slot = determineTargetSlot(mappingResult);
			// The server URL of the mapping is not known to the credentials manager.
			if (!slot.isPresent()) {
				// No known server for this resource; it is skipped unless failing is requested.
				if (failOnNonMelnevoResources) {
					throw new FaultyValuesException("Not all selected resources can be mapped to a resource on the " +
							"Melnevo server.");
				}

				continue;
			}

			ResourceReference mappingRoot = mappingResult.getMappingRoot();
			LOGGER.trace("Adding mapping root {} to slot {}", () -> mappingRoot, slot::get);
			scope.add(slot.get(), mappingRoot);
		}

		// Reached when every successful mapping was skipped for an unknown server.
		if (scope.getTargetSlots().isEmpty()) {
			throw new FaultyValuesException("At least one project must have a Melnevo project configured.");
		}

		return scope;
	}

	/**
	 * The branch is the per-user pre-commit-2 branch: the prefix plus the lower-cased user name,
	 * so user "User" gives "__precommit__user".
	 */
	private Optional<TargetSlot> determineTargetSlot(ResourceMappingResult mappingResult) {
		URI serverUrl = mappingResult.getServerUrl();
		NamedServerDetails server = credentialsManager.getServer(serverUrl).orElse(null);
		if (server == null) {
			return Optional.empty();
		}

		return Optional.of(
				new TargetSlot(
						serverUrl,
						mappingResult.getProjectId(),
						PreCommitUtils.getPreCommit2BranchName(server)));
	}

	/**
	 * Groups mapping roots by target slot. Being a set multimap, a repeated slot and root pair is
	 * stored once, while a root added under two slots shows up twice in getMappingRoots(). The
	 * returned collections are live views of the multimap.
	 */
	private static class Scope {
		private final SetMultimap<TargetSlot, ResourceReference> mappingRootsBySlot = HashMultimap.create();

		private void add(TargetSlot slot, ResourceReference mappingRoot) {
			mappingRootsBySlot.put(slot, mappingRoot);
		}

		private Collection<ResourceReference> getMappingRoots() {
			return mappingRootsBySlot.values();
		}

		private Set<TargetSlot> getTargetSlots() {
			return mappingRootsBySlot.keySet();
		}

		private Set<ResourceReference> getMappingRoots(TargetSlot slot) {
			return mappingRootsBySlot.get(slot);
		}
	}

	/**
	 * Converts a CheckoutException into a direct user notification and an empty result.
	 */
	private Optional<? extends ICheckout> tryToOpenCheckout(ResourceReference resource) {
		try {
			return checkoutFactory.openCheckout(resource);
		} catch (CheckoutException e) {
			notificationService.reportNotification(ENotificationCause.DIRECT,
					Notifications.checkoutError(e.getLocalizedMessage()));
		}

		return Optional.empty();
	}

	/**
	 * Calculates the base commit candidates for an analysis. This is a list of remote commits to perform the analysis
	 * on.
	 */
	private BaseCommitsCandidates collectBaseCommits(TargetSlot slot,
													 ICheckout checkout) throws FaultyValuesException {
		// Walks up to MAX_NUMBER_CHANGESET_REVISIONS local revisions in the order the checkout
		// returns them and stops at the first one that maps to at least one commit on the server.
		// For example, if only the fourth returned revision is known to the server, that revision
		// and its commits become the candidates.
		try {
			List<RevisionDescriptor> revisionDescriptors = checkout.getMostRecentRevisions(MAX_NUMBER_CHANGESET_REVISIONS);
			for (RevisionDescriptor revisionDescriptor : revisionDescriptors) {
				List<CommitDescriptor> commits =
						connectorService.mapRevisionToCommits(
								credentialsManager.getServer(slot.getServerUrl()).orElse(null),
								slot.getProjectId(), revisionDescriptor);
				if (!commits.isEmpty()) {
					return new BaseCommitsCandidates(revisionDescriptor, commits);
				}
			}
			// Reached when none of the inspected revisions matched, either because they are all
			// unknown to the server or because fewer revisions exist.
			throw new FaultyValuesException("Could not determine base commit. Possible Reasons: " +
					MessageFormat.format("Local branch is more than {0} commits ahead of the server. ",
							MAX_NUMBER_CHANGESET_REVISIONS) + " Or the server has not finished the analysis");
		} catch (CheckoutException e) {
			// Each lower-level failure is wrapped with its cause and a message naming the likely
			// reason.
			throw new FaultyValuesException("Could not determine base commit: There was an error when reading from " +
					"the local repository.", e);
		} catch (ServiceCallException e) {
			throw new FaultyValuesException("Could not determine base commit: Melnevo server not reachable or " +
					"analysis not finished", e);
		} catch (ProjectNotFoundException e) {
			throw new FaultyValuesException(
					MessageFormat.format("Could not determine base commit: The project {0} does not exist on the server.",
							slot.getProjectId()), e);
		}
	}

	/**
	 * Groups the session's targets by server URL so limits are requested once per server. For
	 * example, two targets on server A and one on server B cause two requests; if B yields no
	 * limits, only A's two targets receive an entry.
	 */
	private PreCommitSession augmentSessionWithServerLimits(PreCommitSession session) {
		ImmutableMap.Builder<UploadTarget, PreCommitServerLimits> serverLimitsByTarget = ImmutableMap.builder();

		Set<UploadTarget> uploadTargets = session.getUploadTargets();
		Map<URI, Set<UploadTarget>> targetsByServerUrl = uploadTargets.stream().collect(Collectors.groupingBy(t -> t.getTargetSlot().getServerUrl(), Collectors.toSet()));
		for (Map.Entry<URI, Set<UploadTarget>> targetsForServerUrl : targetsByServerUrl.entrySet()) {
			URI serverUrl = targetsForServerUrl.getKey();
			Set<UploadTarget> uploadTargetsWithServerId = targetsForServerUrl.getValue();

			// Targets whose server produced no limits get no entry in the map.
			determineServerLimits(serverUrl).ifPresent(serverLimits -> {
				for (UploadTarget uploadTarget : uploadTargetsWithServerId) {
					serverLimitsByTarget.put(uploadTarget, serverLimits);
				}
			});
		}

		return session.withServerLimits(serverLimitsByTarget.build());
	}

	/**
	 * Fetching limits is best effort: an unknown server, a failed call or a null answer all give
	 * an empty result, and the session goes on without limits.
	 */
	private Optional<PreCommitServerLimits> determineServerLimits(URI serverUrl) {
		NamedServerDetails server = credentialsManager.getServer(serverUrl).orElse(null);
		if (server == null) {
			LOGGER.warn("Unknown server URL: {}.", serverUrl);
			return Optional.empty();
		}

		try {
			PreCommitServerLimits serverLimits =
					connectorService.getPreCommitServerLimits(server);
			LOGGER.debug("Got server limits: {}", serverLimits);

			return Optional.ofNullable(serverLimits);
		} catch (ServiceCallException e) {
			LOGGER.catching(e);
			return Optional.empty();
		}
	}

	/**
	 * Closes the checkouts one after another in iteration order.
	 */
	private static void closeCheckouts(Collection<ICheckout> checkouts) {
		for (ICheckout openCheckout : checkouts) {
			openCheckout.close();
		}
	}

	/**
	 * Pairs the local revision that matched with the non-empty list of server commits it maps to;
	 * both parts must be non-null.
	 */
	private static class BaseCommitsCandidates {
		private final RevisionDescriptor revisionDescriptor;
		private final List<CommitDescriptor> candidates;

		private BaseCommitsCandidates(RevisionDescriptor revisionDescriptor, List<CommitDescriptor> candidates) {
			this.revisionDescriptor = Objects.requireNonNull(revisionDescriptor);
			this.candidates = Objects.requireNonNull(candidates);
		}

		/**
		 * These getters serve the lazily evaluated debug message; getUploadsByTarget reads the
		 * fields directly.
		 */
		private RevisionDescriptor getRevisionDescriptor() {
			return revisionDescriptor;
		}

		private List<CommitDescriptor> getCandidates() {
			return candidates;
		}
	}
}
