/*
 * Fetches findings for a set of IDE resources: it widens folders by the mapping roots beneath
 * them, maps each resource to a remote project and branch, serves what it can from the cache and
 * queries the server for the rest. doFetchFindings drives the chain determineActualFetchResources,
 * performFetch, tryToMapResources, then fetchFindingsForServer, fetchFindingsForProject and
 * fetchFindingsForBranch, grouping requests by server, project and branch in turn. All outcomes go
 * to the inherited findingStateService. Every resource is first marked pending, and the error
 * handlers only mark resources that are still pending, so a resolved resource keeps its result.
 */
package com.melnevo.ide.commons.findings.tasks.fetcher;

import static com.google.common.base.Preconditions.checkArgument;
import static com.melnevo.ide.commons.findings.PreCommitUtils.onPrecommitBranch;
import static com.melnevo.ide.commons.model.ResourceReferenceUtils.resolveFile;
import static java.util.stream.Collectors.groupingBy;

import com.melnevo.ide.commons.client.exceptions.BranchNotFoundException;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.client.exceptions.ProjectNotFoundException;
import com.melnevo.ide.commons.client.services.IMelnevoConnectorService;
import com.melnevo.ide.commons.findings.EFindingFetchError;
import com.melnevo.ide.commons.findings.IdeFinding;
import com.melnevo.ide.commons.findings.IdeFindingUtils;
import com.melnevo.ide.commons.findings.IdeFindingsWithCount;
import com.melnevo.ide.commons.findings.IdeTrackedFinding;
import com.melnevo.ide.commons.findings.services.IFetchFindingsTaskCache;
import com.melnevo.ide.commons.mappings.ResourceMappingResult;
import com.melnevo.ide.commons.mappings.services.IResourceMappingService;
import com.melnevo.ide.commons.model.IdeCommit;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.model.VcsResourceReference;
import com.melnevo.ide.commons.notification.ENotificationCause;
import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.Notifications;
import com.melnevo.ide.commons.notification.impl.ConnectionFailureNotification;
import com.melnevo.ide.commons.notification.impl.ProjectNotFoundNotification;
import com.melnevo.ide.commons.notification.impl.ServerDisabledNotification;
import com.melnevo.ide.commons.notification.impl.ServerUrlNotFoundNotification;
import com.melnevo.ide.commons.notification.impl.MelnevoBranchNotFoundNotification;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.TaskBase;
import com.melnevo.ide.commons.servers.AuthenticationInfo;
import com.melnevo.ide.commons.servers.services.IMelnevoServerManager;
import com.melnevo.ide.commons.vcs.CheckoutUtils;
import com.melnevo.ide.commons.vcs.services.ICheckoutFactory;
import com.melnevo.ide.config.path.CodePath;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Fetches findings for a set of {@link ResourceReference}s with actual network calls.
 */
public class LiveFindingsFetcher extends FindingsFetcherBase {

	private static final Logger LOGGER = LogManager.getLogger(LiveFindingsFetcher.class);

	protected final INotificationService notificationService;
	protected final IMelnevoConnectorService connectorService;
	private final ICheckoutFactory checkoutFactory;
	private final IMelnevoServerManager serverManager;

	private final IResourceMappingService resourceMappingService;
	private final IFetchFindingsTaskCache findingsCache;

	/**
	 * Used twice: shouldRead decides whether tryToMapResources may answer from the cache, and
	 * shouldWrite decides whether fetched file findings are stored back.
	 */
	private final ECacheBehaviour cacheBehaviour;

	/**
	 * When true, each branch group is first fetched from its pre-commit variant, and the base
	 * branch is used only if that variant does not exist.
	 */
	private final boolean usePrecommitBranch;

	public LiveFindingsFetcher(IServiceRegistry serviceRegistry, Collection<ResourceReference> fetchResources,
			ENotificationCause causeForFetchingFindings, TaskBase ownerTask, ECacheBehaviour cacheBehaviour,
			boolean usePrecommitBranch) {
		// The services come from the registry once here, so every fetch through this instance uses
		// the same service objects.
		super(serviceRegistry, fetchResources, causeForFetchingFindings, ownerTask);
		notificationService = serviceRegistry.getService(INotificationService.class);
		connectorService = serviceRegistry.getService(IMelnevoConnectorService.class);
		checkoutFactory = serviceRegistry.getService(ICheckoutFactory.class);
		serverManager = serviceRegistry.getService(IMelnevoServerManager.class);
		resourceMappingService = serviceRegistry.getService(IResourceMappingService.class);
		findingsCache = serviceRegistry.getService(IFetchFindingsTaskCache.class);
		this.cacheBehaviour = cacheBehaviour;
		this.usePrecommitBranch = usePrecommitBranch;
	}

	@Override
	public void doFetchFindings(Set<ResourceReference> fetchResources) throws InterruptedException {
		LOGGER.traceEntry(null, fetchResources);
		// The set may grow beyond the requested resources, because folders bring in the mapping
		// roots below them.
		Set<ResourceReference> actualFetchResources = determineActualFetchResources(fetchResources);
		performFetch(actualFetchResources);
		LOGGER.traceExit();
	}

	/**
	 * Determines the actual {@link ResourceReference}s on which we need to find the findings in Melnevo. Besides the
	 * given resources, this adds the potential mapping roots that lie at or below any of the given folders.
	 */
	private Set<ResourceReference> determineActualFetchResources(Set<ResourceReference> resources) {
		LOGGER.traceEntry(null, resources);
		// Starts as a copy of the input, so every requested resource is still fetched and only
		// roots are added; non-folder resources add nothing.
		Set<ResourceReference> fetchRoots = new HashSet<>(resources);
		for (ResourceReference resource : resources.stream().filter(ResourceReference::isFolder)
				.collect(Collectors.toList())) {
			// Only roots at or below the folder are kept: for folder /a with potential roots /a/b
			// and /c, only /a/b is added.
			Set<ResourceReference> additionalRoots = resourceMappingService.findPotentialMappingRoots(resource).stream()
					.filter(root -> root.isAtOrBelow(resource)).collect(Collectors.toSet());
			LOGGER.debug("Found new roots {} under {}", additionalRoots, resource);
			fetchRoots.addAll(additionalRoots);
		}
		return LOGGER.traceExit(fetchRoots);
	}

	/** Performs the actual fetch and groups by servers. */
	private void performFetch(Set<ResourceReference> fetchResources) throws InterruptedException {
		LOGGER.traceEntry(null, fetchResources);
		// Marking everything pending first is what lets isPending, in the catch blocks below, tell
		// unresolved resources apart from those already marked successful or failed.
		fetchResources.forEach(findingStateService::setFindingsFetchPending);

		// The returned list holds only mappings that still need a network request; mapping
		// failures and cache hits are already recorded in findingStateService.
		List<ResourceMappingResult> successfulMappingResults = tryToMapResources(fetchResources);

		Map<URI, List<ResourceMappingResult>> resultsByServer = successfulMappingResults.stream()
				.collect(groupingBy(ResourceMappingResult::getServerUrl));
		for (Map.Entry<URI, List<ResourceMappingResult>> entry : resultsByServer.entrySet()) {
			URI server = entry.getKey();
			// A server without stored authentication info counts as unknown, and all of its
			// resources fail with a MAPPING error.
			AuthenticationInfo authenticationInfo = serverManager.getAuthenticationInfo(server).orElse(null);
			List<ResourceMappingResult> mappingResults = entry.getValue();
			if (authenticationInfo == null) {
				notificationService.reportNotification(causeForFetchingFindings, ENotificationSeverity.ERROR,
						new ServerUrlNotFoundNotification(server));
				mappingResults.forEach(mapping -> findingStateService.setFindingsFetchFailure(
						mapping.getLocalResource().getResource(), EFindingFetchError.MAPPING,
						String.format("Melnevo server %s unknown.", server)));
			} else if (!serverManager.isServerEnabled(server)) {
				notificationService.reportNotification(causeForFetchingFindings, ENotificationSeverity.ERROR,
						new ServerDisabledNotification(server));
				mappingResults.forEach(mapping -> findingStateService.setFindingsFetchFailure(
						mapping.getLocalResource().getResource(), EFindingFetchError.MAPPING,
						String.format("Melnevo server %s disabled.", server)));
			} else {
				// A network exception stops the remaining projects and branches of this server,
				// while other servers are still processed by the loop.
				try {
					fetchFindingsForServer(server, authenticationInfo, mappingResults);
				} catch (NetworkExceptionBase e) {
					LOGGER.catching(e);
					// Resources of this server that already received findings before the exception
					// stay successful; only the pending ones become NETWORK failures.
					mappingResults.stream().filter(this::isPending)
							.forEach(mapping -> findingStateService.setFindingsFetchFailure(
									mapping.getLocalResource().getResource(), EFindingFetchError.NETWORK,
									e.getMessage()));
					notificationService.reportNotification(causeForFetchingFindings, ENotificationSeverity.ERROR,
							new ConnectionFailureNotification(server, e.getServerState()));
				}
			}
		}
		LOGGER.traceExit();
	}

	/**
	 * Of the given IDE resources, finds those whose IDE paths are also valid paths in Melnevo (the mapping), mapped
	 * to their known revision in Melnevo, and returns those that were mapped successfully. If any resource fails to
	 * map on a Melnevo project a warning and a finding fetch failure is reported.
	 */
	private List<ResourceMappingResult> tryToMapResources(Set<ResourceReference> resources) {
		LOGGER.traceEntry(null, resources);
		List<ResourceMappingResult> successfulMappingResults = new ArrayList<>();
		for (ResourceReference resource : resources) {
			// When no checked-out branch is found, baseBranch is null and the branch is taken from
			// the server further down.
			String baseBranch = CheckoutUtils.getCheckedOutBranch(checkoutFactory, resource).orElse(null);
			VcsResourceReference vcsResourceReference = new VcsResourceReference(resource, baseBranch);
			ResourceMappingResult mappingResult = resourceMappingService.map(vcsResourceReference);
			// A failed mapping produces a warning plus a MAPPING failure, and the resource takes
			// no further part in the fetch.
			if (!mappingResult.isSuccessful()) {
				notificationService.reportNotification(causeForFetchingFindings, ENotificationSeverity.WARNING,
						Notifications.mappingProblem(resource, mappingResult.getMappingFailure()));
				findingStateService.setFindingsFetchFailure(resource, EFindingFetchError.MAPPING, "Mapping problem.");
				continue;
			}
			if (baseBranch == null) {
				String remoteBranch = getDefaultBranch(mappingResult);
				// A null branch means getDefaultBranch has already reported the problem and marked
				// the resource failed, so the resource is just skipped.
				if (remoteBranch == null) {
					continue;
				}

				// The mapping is rebuilt with the server's default branch so that the cache lookup
				// and the later grouping by branch use that branch.
				mappingResult = ResourceMappingResult.success(mappingResult.getLocalResource(),
						mappingResult.getRemoteResource().withNewBranch(remoteBranch));
			}
			List<IdeFinding> findings = readFindingsFromCache(mappingResult.getRemoteResource());
			// A cache hit resolves the resource at once and keeps it out of the network requests.
			if (findings != null) {
				findingStateService.setFindingsFetchSuccessful(resource, findings);
			} else {
				successfulMappingResults.add(mappingResult);
			}
		}
		return LOGGER.traceExit(successfulMappingResults);
	}

	/** Retrieves the default branch from Melnevo to use if no branch could be determined locally. */
	private @Nullable String getDefaultBranch(ResourceMappingResult mappingResult) {
		URI server = mappingResult.getServerUrl();
		AuthenticationInfo authenticationInfo = serverManager.getAuthenticationInfo(server).orElse(null);
		// Same unknown-server handling as in performFetch, but for a single resource, because the
		// branch is needed before the grouping by server happens.
		if (authenticationInfo == null) {
			notificationService.reportNotification(causeForFetchingFindings, ENotificationSeverity.ERROR,
					new ServerUrlNotFoundNotification(server));
			findingStateService.setFindingsFetchFailure(mappingResult.getLocalResource().getResource(),
					EFindingFetchError.MAPPING, String.format("Melnevo server %s unknown.", server));
			return null;
		}
		// A network error here does not abort the fetch; it becomes a NETWORK failure for this
		// resource only, and null is returned.
		try {
			return connectorService.getDefaultBranch(server, authenticationInfo, mappingResult.getProjectId());
		} catch (NetworkExceptionBase e) {
			LOGGER.catching(e);
			findingStateService.setFindingsFetchFailure(mappingResult.getLocalResource().getResource(),
					EFindingFetchError.NETWORK, e.getMessage());
			notificationService.reportNotification(causeForFetchingFindings, ENotificationSeverity.ERROR,
					new ConnectionFailureNotification(server, e.getServerState()));
			return null;
		}
	}

	/**
	 * Returns null both on a cache miss and when reading is disabled; tryToMapResources treats
	 * either case as needing a network fetch.
	 */
	private @Nullable List<IdeFinding> readFindingsFromCache(RemoteResourceReference remoteResource) {
		if (cacheBehaviour.shouldRead()) {
			List<IdeFinding> cachedFindings = findingsCache.getFindings(remoteResource, null).orElse(null);
			if (cachedFindings != null) {
				LOGGER.debug("Using cached {} findings for {}.", cachedFindings.size(), remoteResource.getCodePath());
				return cachedFindings;
			}
		}
		return null;
	}

	/** Fetches the findings from Melnevo for a specific server. */
	private void fetchFindingsForServer(URI server, AuthenticationInfo authenticationInfo,
			List<ResourceMappingResult> resultsOfServer) throws NetworkExceptionBase, InterruptedException {
		// A ProjectNotFoundException only affects its own project, and the loop goes on, but a
		// NetworkExceptionBase leaves the loop and is handled in performFetch.
		Map<String, List<ResourceMappingResult>> resultsByProject = resultsOfServer.stream()
				.collect(groupingBy(ResourceMappingResult::getProjectId));
		for (Map.Entry<String, List<ResourceMappingResult>> entry : resultsByProject.entrySet()) {
			String projectId = entry.getKey();
			List<ResourceMappingResult> mappingResults = entry.getValue();
			try {
				fetchFindingsForProject(server, authenticationInfo, projectId, mappingResults);
			} catch (ProjectNotFoundException e) {
				LOGGER.debug("Project is not known to the Melnevo server", e);
				mappingResults.stream().filter(this::isPending)
						.forEach(mapping -> findingStateService.setFindingsFetchFailure(
								mapping.getLocalResource().getResource(), EFindingFetchError.NETWORK,
								"Project is not known to the Melnevo server"));
				notificationService.reportNotification(causeForFetchingFindings, ENotificationSeverity.ERROR,
						new ProjectNotFoundNotification(server, projectId));
			}
		}
	}

	/** Fetches the findings from Melnevo for a specific project. */
	private void fetchFindingsForProject(URI server, AuthenticationInfo authenticationInfo, String projectId,
			List<ResourceMappingResult> resultsOfProject)
			throws ProjectNotFoundException, NetworkExceptionBase, InterruptedException {
		// Branches are grouped as Optional values because RemoteResourceReference.getBranch
		// returns an Optional.
		Map<Optional<String>, List<ResourceMappingResult>> resultsByBranch = resultsOfProject.stream()
				.collect(groupingBy(mapping -> mapping.getRemoteResource().getBranch()));
		for (Map.Entry<Optional<String>, List<ResourceMappingResult>> entry : resultsByBranch.entrySet()) {
			// An absent branch makes checkArgument throw IllegalArgumentException instead of
			// sending a request with no branch.
			checkArgument(entry.getKey().isPresent(), "No branch found in Melnevo for resources '%s'",
					entry.getValue());
			String branch = entry.getKey().get();
			List<ResourceMappingResult> mappingResults = entry.getValue();
			if (usePrecommitBranch) {
				try {
					// On success, continue skips the base-branch fetch; only
					// BranchNotFoundException leads to the fallback, and every other exception
					// propagates.
					fetchFindingsForBranch(server, authenticationInfo, projectId, branch, mappingResults, true);
					continue;
				} catch (BranchNotFoundException e) {
					// The precommit branch does not exist, so fall back to fetching from the base branch
					LOGGER.debug("Pre-Commit branch {} does not exist.", e.getBranch());
				}
			}
			// Checks for cancellation between the two possible network calls for a branch and
			// again after each branch.
			checkIfTaskCanceled();
			try {
				fetchFindingsForBranch(server, authenticationInfo, projectId, branch, mappingResults, false);
			} catch (BranchNotFoundException e) {
				// A missing base branch becomes an API failure for the resources that are still
				// pending, and the other branches of the project are still fetched.
				mappingResults.stream().filter(this::isPending)
						.forEach(mapping -> findingStateService.setFindingsFetchFailure(
								mapping.getLocalResource().getResource(), EFindingFetchError.API,
								String.format("Branch %s not found", e.getBranch())));
				notificationService.reportNotification(causeForFetchingFindings, ENotificationSeverity.ERROR,
						new MelnevoBranchNotFoundNotification(server, projectId, branch));
			}
			checkIfTaskCanceled();
		}
	}

	/** Fetches the findings from Melnevo for a specific branch of a project. */
	private void fetchFindingsForBranch(URI server, AuthenticationInfo authenticationInfo, String projectId,
			String branch, List<ResourceMappingResult> resultsOfBranch, boolean onPrecommitBranch)
			throws NetworkExceptionBase, ProjectNotFoundException, BranchNotFoundException {
		// Sends one request per mapping, so a branch with n resources costs n calls.
		for (ResourceMappingResult mappingResult : resultsOfBranch) {
			RemoteResourceReference remoteResource = mappingResult.getRemoteResource();
			if (onPrecommitBranch) {
				// The branch variable is reassigned to the pre-commit branch, so both
				// IdeCommit.head and the extracted findings refer to the branch that was actually
				// queried.
				remoteResource = onPrecommitBranch(remoteResource, authenticationInfo);
				branch = remoteResource.getBranch().orElse(null);
			}

			IdeFindingsWithCount fetchedFindings = connectorService.getFindings(server, authenticationInfo, projectId,
					remoteResource.getCodePath(), true, IdeCommit.head(branch), remoteResource.isFolder());
			List<IdeTrackedFinding> findingDtos = fetchedFindings.findings;
			LOGGER.debug("Got {} findings.", findingDtos.size());
			ResourceReference localResource = mappingResult.getLocalResource().getResource();
			List<IdeFinding> findings;
			// Only file findings are written to the cache; folder results are converted per file
			// and not cached.
			if (localResource.isFile()) {
				findings = IdeFindingUtils.extractFindings(findingDtos, branch, localResource, remoteResource);
				if (cacheBehaviour.shouldWrite()) {
					LOGGER.debug("Writing {} findings for {} to the cache.", findings.size(), localResource);
					findingsCache.updateFindings(remoteResource, null, findings);
				}
			} else {
				findings = extractFolderFindings(findingDtos, branch, localResource, remoteResource);
			}
			// Marking success clears the pending state, so a later exception in the same server or
			// project leaves this resource untouched.
			findingStateService.setFindingsFetchSuccessful(localResource, findings);
		}
	}

	/**
	 * Extracts the individual {@link ResourceReference}s in the given findings DTOs, filters for those that lie below
	 * the given remote folder, and converts them into findings.
	 */
	private static List<IdeFinding> extractFolderFindings(List<IdeTrackedFinding> findingDtos, String branch, ResourceReference folderResource, RemoteResourceReference remoteFolder) {
		// Maps each folder-level DTO to a local file. For example, with remote folder src/main, a
		// finding on src/main/a/B.java has the prefix removed, giving a/B.java, which is resolved
		// under the local folder.
		List<IdeFinding> findings = new ArrayList<>();
		for (IdeTrackedFinding findingDto : findingDtos) {
			CodePath findingsPath = findingDto.codePath;
			// Findings whose path lies outside the remote folder are logged and dropped instead of
			// being placed on a wrong local file.
			if (!findingsPath.hasPrefix(remoteFolder.getCodePath())) {
				LOGGER.warn("Could not extract finding from DTO: {}", findingDto);
				continue;
			}

			ResourceReference localFileResource = resolveFile(folderResource, findingsPath.removePrefix(remoteFolder.getCodePath()));
			// The remote file reference inherits the server, project and branch of the folder and
			// uses the full path of the finding.
			RemoteResourceReference remoteFileResource = RemoteResourceReference.forFile(remoteFolder.getServerUrl(),
					remoteFolder.getMelnevoProject(), remoteFolder.getBranch().orElse(null), findingsPath);
			// extractFinding returns an Optional, and DTOs that give no finding are skipped
			// without a warning.
			IdeFindingUtils.extractFinding(findingDto, branch, localFileResource, remoteFileResource).ifPresent(findings::add);
		}
		return findings;
	}

	/**
	 * Used as the filter in every error handler, so failures never overwrite resources that were
	 * already resolved.
	 */
	private boolean isPending(ResourceMappingResult mappingResult) {
		return findingStateService.getFindingState(mappingResult.getLocalResource().getResource()).isPending();
	}
}
