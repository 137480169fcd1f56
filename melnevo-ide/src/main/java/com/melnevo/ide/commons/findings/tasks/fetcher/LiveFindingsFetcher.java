/*
 * Fetches findings for local resources from the server they are mapped to. The selected resources
 * are marked pending, folder selections are widened with mapping roots found below them, and every
 * resource is mapped to a remote project and branch, falling back to the project's default branch
 * when no branch is mapped. Cached findings settle a resource straight away; the rest are grouped
 * by server, then project, then branch, and fetched one resource per request. Every outcome is
 * recorded through the shared fetch-state service, and group-level errors touch only resources
 * still pending. An InterruptedException from the cancellation checks propagates to the base
 * class, which marks the remaining pending resources as canceled.
 */
package com.melnevo.ide.commons.findings.tasks.fetcher;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.melnevo.ide.commons.client.exceptions.BranchNotFoundException;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.client.exceptions.ProjectNotFoundException;
import com.melnevo.ide.commons.client.services.IMelnevoConnectorService;
import com.melnevo.ide.commons.client.services.MelnevoConnectorServiceUtils;
import com.melnevo.ide.commons.findings.EFindingFetchFailureCause;
import com.melnevo.ide.commons.findings.FindingsFetchFailure;
import com.melnevo.ide.commons.findings.FindingsFetchSuccess;
import com.melnevo.ide.commons.findings.IdeFinding;
import com.melnevo.ide.commons.findings.IdeFindingUtils;
import com.melnevo.ide.commons.findings.IdeFindingsWithCount;
import com.melnevo.ide.commons.findings.IdeTrackedFinding;
import com.melnevo.ide.commons.findings.PreCommitUtils;
import com.melnevo.ide.commons.findings.services.IFetchFindingsTaskCache;
import com.melnevo.ide.commons.mappings.ResourceMappingResult;
import com.melnevo.ide.commons.mappings.services.IResourceMappingService;
import com.melnevo.ide.commons.mappings.services.MappingServiceUtils;
import com.melnevo.ide.commons.model.IdeCommit;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.model.ResourceReferenceUtils;
import com.melnevo.ide.commons.model.VcsResourceReference;
import com.melnevo.ide.commons.notification.ENotificationCause;
import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.impl.ProjectNotFoundNotification;
import com.melnevo.ide.commons.notification.impl.ServerDisabledNotification;
import com.melnevo.ide.commons.notification.impl.MelnevoBranchNotFoundNotification;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.TaskBase;
import com.melnevo.ide.commons.servers.MelnevoConnectionDetails;
import com.melnevo.ide.commons.servers.services.IProxyCredentialsService;
import com.melnevo.ide.commons.servers.services.IMelnevoServerManager;
import com.melnevo.ide.commons.servers.services.ITrustedCertificatesService;
import com.melnevo.ide.commons.servers.services.MelnevoServerManagerUtils;
import com.melnevo.ide.commons.vcs.services.CheckoutUtils;
import com.melnevo.ide.commons.vcs.services.ICheckoutFactory;
import com.melnevo.ide.config.path.CodePath;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;

/** Fetcher that fetches findings from the Melnevo server. */
public class LiveFindingsFetcher extends FindingsFetcherBase {

	private static final Logger LOGGER = LogManager.getLogger(LiveFindingsFetcher.class);
	protected final INotificationService notificationService;

	protected final IMelnevoConnectorService connectorService;

	private final ITrustedCertificatesService trustedCertificatesStore;

	private final IProxyCredentialsService proxyCredentialsService;

	private final ICheckoutFactory checkoutFactory;

	private final IMelnevoServerManager serverManager;

	private final IResourceMappingService resourceMappingService;

	private final IFetchFindingsTaskCache findingsCache;

	/**
	 * Decides whether the mapping step may answer from the findings cache (shouldRead) and whether
	 * file results fetched from the server are written back (shouldWrite).
	 */
	private final ECacheBehaviour cacheBehaviour;

	/**
	 * When set, each branch group is first requested on its pre-commit branch, and the regular
	 * branch is used only if that branch does not exist.
	 */
	private final boolean usePrecommitBranch;

	/**
	 * Limits only folder requests; file requests pass Integer.MAX_VALUE, so a file always asks for
	 * all of its findings.
	 */
	private final int maxFindings;

	/**
	 * Constructor.
	 *
	 * @param fetchResources the resources for which findings should be fetched.
	 * @param usePrecommitBranch does the task of this fetcher need to work on 'pre-commit' branches?
	 * @param maxFindings maximum amount of findings to fetch from the server.
	 */
	public LiveFindingsFetcher(IServiceRegistry serviceRegistry, Collection<ResourceReference> fetchResources,
							   ENotificationCause causeForFetchingFindings, TaskBase<?> ownerTask,
							   ECacheBehaviour cacheBehaviour, boolean usePrecommitBranch, int maxFindings) {
		// The base constructor copies fetchResources into its own hash set, so later changes to
		// the caller's collection do not affect this fetcher.
		super(serviceRegistry, fetchResources, causeForFetchingFindings, ownerTask);
		// Fails at construction on a null behaviour, because it is dereferenced on every cache
		// read and write during the fetch.
		this.cacheBehaviour = Objects.requireNonNull(cacheBehaviour);
		this.usePrecommitBranch = usePrecommitBranch;
		this.maxFindings = maxFindings;

		// All services are looked up once here and reused for every resource of this fetch.
		notificationService = serviceRegistry.getService(INotificationService.class);
		connectorService = serviceRegistry.getService(IMelnevoConnectorService.class);
		trustedCertificatesStore = serviceRegistry.getService(ITrustedCertificatesService.class);
		proxyCredentialsService = serviceRegistry.getService(IProxyCredentialsService.class);
		checkoutFactory = serviceRegistry.getService(ICheckoutFactory.class);
		serverManager = serviceRegistry.getService(IMelnevoServerManager.class);
		resourceMappingService = serviceRegistry.getService(IResourceMappingService.class);
		findingsCache = serviceRegistry.getService(IFetchFindingsTaskCache.class);
	}

	@Override
	public void doFetchFindings(Set<ResourceReference> fetchResources)
			throws InterruptedException {
		// Pending is set before any mapping or network work, so the catch blocks that filter on
		// pending state and the base class's cancel handling see every selected resource.
		LOGGER.traceEntry(null, fetchResources);
		// at the beginning everything is pending
		fetchResources.forEach(findingStateService::setFindingsFetchPending);

		// The result always contains the original selection, so the set difference on the next
		// statement holds only the newly discovered roots, which also need a pending state before
		// they are fetched.
		Set<ResourceReference> actualFetchResources = determineActualFetchResources(fetchResources);

		// mark the additionally found roots as pending, too
		Sets.difference(actualFetchResources, fetchResources).forEach(findingStateService::setFindingsFetchPending);

		performFetch(actualFetchResources);
		LOGGER.traceExit();
	}

	/**
	 * Determines the roots for which findings should actually be fetched.
	 * <p>
	 * The user might have selected a large number of files for which we have to fetch findings. Instead of requesting
	 * the findings for each file individually, we check which roots are available in Melnevo and for which we might
	 * query the specific user selection. E.g., if the user selected 10 files under a root folder, we will query the
	 * findings for the root folder instead of querying the findings for each file 10 times.
	 *
	 * @param resources resources for which findings should be fetched
	 * @return resources for which findings should actually be fetched
	 */
	private Set<ResourceReference> determineActualFetchResources(Set<ResourceReference> resources) {
		// Runs on the caller's selection and returns a new set, leaving the input unchanged.
		LOGGER.traceEntry(null, resources);
		Set<ResourceReference> fetchRoots = new HashSet<>(resources);

		// Only folders can contain further mapping roots; file selections pass through unchanged.
		List<ResourceReference> folderResources = resources.stream().filter(ResourceReference::isFolder).toList();

		for (ResourceReference resource : folderResources) {
			// Keeps only candidate roots inside the selected folder; for a selected folder a with
			// potential roots a/b and c, only a/b is added.
			Set<ResourceReference> additionalRoots =
					resourceMappingService.findPotentialMappingRoots(resource).stream()
							.filter(root -> root.isAtOrBelow(resource)).collect(Collectors.toSet());
			LOGGER.debug("Found new roots {} under {}", additionalRoots, resource);

			// The hash set drops roots that are already selected or that were found under more
			// than one selected folder.
			fetchRoots.addAll(additionalRoots);
		}
		return LOGGER.traceExit(fetchRoots);
	}

	private void performFetch(Set<ResourceReference> fetchResources) throws InterruptedException {
		LOGGER.traceEntry(null, fetchResources);

		// Resources answered from the cache or that failed to map are already settled and are left
		// out of this list, so only server-bound work remains.
		List<ResourceMappingResult> successfulMappingResults = tryToMapResources(fetchResources);

		// Grouping by server URL lets connection details and the enabled check be resolved once
		// per server rather than once per resource.
		Map<URI, List<ResourceMappingResult>> resultsByServer = successfulMappingResults.stream()
				.collect(Collectors.groupingBy(ResourceMappingResult::getServerUrl));

		for (Map.Entry<URI, List<ResourceMappingResult>> entry : resultsByServer.entrySet()) {
			URI server = entry.getKey();
			MelnevoConnectionDetails connectionDetails =
					MelnevoServerManagerUtils.getConnectionDetailsOrReport(server, serverManager,
							proxyCredentialsService, trustedCertificatesStore, notificationService,
							causeForFetchingFindings, ENotificationSeverity.ERROR).orElse(null);

			List<ResourceMappingResult> mappingResults = entry.getValue();

			// An unknown server fails all of its resources with a MAPPING cause; the lookup helper
			// has already reported this.
			if (connectionDetails == null) {
				// The server is not configured anymore.
				mappingResults.forEach(mapping -> findingStateService.setFindingsFetchFailed(
						mapping.getLocalResource().getResource(),
						FindingsFetchFailure.of(EFindingFetchFailureCause.MAPPING,
								String.format("Melnevo server %s unknown.", server))));
				continue;
			}

			// Resources of a disabled server are marked failed and a notification is raised.
			if (!serverManager.isServerEnabled(server)) {
				// The server is disabled.
				// We report a notification to the user to allow him to enable the server again.
				notificationService.reportNotification(causeForFetchingFindings, ENotificationSeverity.ERROR,
						new ServerDisabledNotification(server));
				// Both disabled-server and unknown-server failures use the MAPPING cause,
				// distinguishing them only by message.
				mappingResults.forEach(mapping -> findingStateService.setFindingsFetchFailed(
						mapping.getLocalResource().getResource(),
						FindingsFetchFailure.of(EFindingFetchFailureCause.MAPPING,
								String.format("Melnevo server %s disabled.", server))));
				continue;
			}
			try {
				// A network error aborts the remaining projects and branches of this server only;
				// the loop moves on to the next server.
				fetchFindingsForServer(connectionDetails, mappingResults);
			} catch (NetworkExceptionBase e) {
				LOGGER.catching(e);
				MelnevoConnectorServiceUtils.reportNetworkException(e, notificationService, causeForFetchingFindings,
						ENotificationSeverity.ERROR);
				// Filtering on pending keeps results that were already stored as successful before
				// the exception was thrown.
				mappingResults.stream().filter(this::isPending)
						.forEach(mapping -> findingStateService.setFindingsFetchFailed(
								mapping.getLocalResource().getResource(),
								FindingsFetchFailure.of(EFindingFetchFailureCause.NETWORK, e.getMessage())));
			}
		}

		LOGGER.traceExit();
	}

	private List<ResourceMappingResult> tryToMapResources(Set<ResourceReference> resources) {
		LOGGER.traceEntry(null, resources);
		List<ResourceMappingResult> successfulMappingResults = new ArrayList<>();
		for (ResourceReference resource : resources) {
			// A resource with no checked-out branch gets a null base branch, leaving branch
			// resolution to the mapping service.
			String baseBranch = CheckoutUtils.getCheckedOutBranch(checkoutFactory, resource).orElse(null);
			VcsResourceReference vcsResourceReference = new VcsResourceReference(resource, baseBranch);
			ResourceMappingResult mappingResult = MappingServiceUtils.getMappingResultOrReport(resourceMappingService,
					vcsResourceReference, notificationService, causeForFetchingFindings, ENotificationSeverity.WARNING)
					.orElse(null);

			// Mapping failures are recorded per resource and the loop continues, so one unmappable
			// file does not stop the others.
			if (mappingResult == null) {
				// The resource could not be mapped
				// Error notification has already been reported by the getMappingResultOrReport method.
				findingStateService.setFindingsFetchFailed(resource,
						FindingsFetchFailure.of(EFindingFetchFailureCause.MAPPING, "Mapping problem."));
				continue;
			}

			// In case the branch is not found, the mapping service doesn't provide a branch. In that case we
			// obtain the default branch for the mapped project and use that instead (or fail completely if we
			// do not find that one either.)
			if (mappingResult.getRemoteResource().getBranch().isEmpty()) {
				// A null result means the failure state and notification were already set inside
				// getDefaultBranch, so the resource is just skipped.
				String remoteBranch = getDefaultBranch(mappingResult);
				if (remoteBranch == null) {
					// Error notifications were already reported by the getDefaultBranch method.
					continue;
				}
				// we cannot just modify the object itself, as it might still be used elsewhere
				mappingResult = new ResourceMappingResult(mappingResult.getLocalResource(),
						mappingResult.getRemoteResource().withNewBranch(remoteBranch));
			}
			// The cache is keyed by the remote resource including its final branch, so the lookup
			// must come after the default-branch substitution.
			Optional<? extends List<IdeFinding>> cachedFindings =
					readFindingsFromCache(mappingResult.getRemoteResource());
			if (cachedFindings.isPresent()) {
				findingStateService.setFindingsFetchSuccessful(resource,
						FindingsFetchSuccess.of(cachedFindings.get()));
			} else {
				// Only resources without cached findings go on to the network fetch.
				successfulMappingResults.add(mappingResult);
			}
		}
		return LOGGER.traceExit(successfulMappingResults);
	}

	/** Returns 'null' if something went wrong, e.g. Melnevo could not be reached. */
	private @Nullable String getDefaultBranch(ResourceMappingResult mappingResult) {
		// Resolves connection details independently of performFetch, because this runs during
		// mapping, before resources are grouped by server. Each failure path records the resource
		// as failed and reports a notification, so callers only need to check for null.
		URI server = mappingResult.getServerUrl();
		MelnevoConnectionDetails connectionDetails =
				MelnevoServerManagerUtils.getConnectionDetailsOrReport(server, serverManager,
						proxyCredentialsService, trustedCertificatesStore, notificationService,
						causeForFetchingFindings, ENotificationSeverity.ERROR).orElse(null);

		if (connectionDetails == null) {
			// The server is not configured anymore.
			findingStateService.setFindingsFetchFailed(mappingResult.getLocalResource().getResource(),
					FindingsFetchFailure.of(EFindingFetchFailureCause.MAPPING,
							String.format("Melnevo server %s unknown.", server)));
			return null;
		}

		try {
			// The default branch is looked up per mapped project; a network error here fails only
			// this one resource.
			return connectorService.getDefaultBranch(connectionDetails, mappingResult.getMelnevoProject());
		} catch (NetworkExceptionBase e) {
			LOGGER.catching(e);
			MelnevoConnectorServiceUtils.reportNetworkException(e, notificationService, causeForFetchingFindings,
					ENotificationSeverity.ERROR);
			findingStateService.setFindingsFetchFailed(mappingResult.getLocalResource().getResource(),
					FindingsFetchFailure.of(EFindingFetchFailureCause.NETWORK, e.getMessage()));
			return null;
		}
	}

	private Optional<? extends List<IdeFinding>> readFindingsFromCache(RemoteResourceReference remoteResource) {
		// When reading is not allowed, an empty result forces a server fetch even if the cache
		// holds findings.
		if (!cacheBehaviour.shouldRead()) {
			return Optional.empty();
		}
		// The null second argument is passed through to the cache lookup unchanged.
		Optional<? extends List<IdeFinding>> cachedFindings = findingsCache.getFindings(remoteResource, null);
		cachedFindings.ifPresent(
				findings -> LOGGER.debug("Using cached {} findings for {}.", findings.size(),
						remoteResource.getCodePath()));
		return cachedFindings;
	}

	/**
	 * Handles ProjectNotFoundException per project so that the other projects of the same server
	 * are still fetched; network exceptions propagate to performFetch and end work on this server.
	 */
	private void fetchFindingsForServer(MelnevoConnectionDetails connectionDetails,
										List<ResourceMappingResult> resultsOfServer)
			throws NetworkExceptionBase, InterruptedException {
		Map<String, List<ResourceMappingResult>> resultsByProject = resultsOfServer.stream()
				.collect(Collectors.groupingBy(ResourceMappingResult::getMelnevoProject));

		for (Map.Entry<String, List<ResourceMappingResult>> entry : resultsByProject.entrySet()) {

			String projectId = entry.getKey();
			List<ResourceMappingResult> mappingResults = entry.getValue();

			try {
				fetchFindingsForProject(connectionDetails, projectId, mappingResults);
			} catch (ProjectNotFoundException e) {
				LOGGER.debug("Project is not known to the Melnevo server", e);
				// Only resources still pending are failed, so results already stored for this
				// project before the exception are kept.
				mappingResults.stream().filter(this::isPending)
						.forEach(mapping -> findingStateService.setFindingsFetchFailed(
								mapping.getLocalResource().getResource(),
								FindingsFetchFailure.of(EFindingFetchFailureCause.NETWORK,
										"Project is not known to the Melnevo server")));
				// The server URL for the notification comes from the connection's credentials,
				// since this method does not receive it directly.
				URI server = connectionDetails.getServerCredentials().getServerUrl();
				notificationService.reportNotification(causeForFetchingFindings, ENotificationSeverity.ERROR,
						new ProjectNotFoundNotification(server, projectId));
			}
		}
	}

	private void fetchFindingsForProject(MelnevoConnectionDetails connectionDetails, String projectId,
										 List<ResourceMappingResult> resultsOfProject)
			throws ProjectNotFoundException, NetworkExceptionBase, InterruptedException {
		// Groups by the Optional branch; after tryToMapResources replaced empty branches with the
		// default branch, every key is expected to be present.
		Map<Optional<String>, List<ResourceMappingResult>> resultsByBranch = resultsOfProject.stream()
				.collect(Collectors.groupingBy(mapping -> mapping.getRemoteResource().getBranch()));

		for (Map.Entry<Optional<String>, List<ResourceMappingResult>> entry : resultsByBranch.entrySet()) {
			// An empty branch key throws IllegalArgumentException, which fetchFindings does not
			// catch.
			Preconditions.checkArgument(entry.getKey().isPresent(), "No branch found in Melnevo for resources '%s'",
					entry.getValue());

			String branch = entry.getKey().get();
			List<ResourceMappingResult> mappingResults = entry.getValue();

			// A successful pre-commit fetch skips the regular branch. A missing pre-commit branch
			// falls through to it, and other exceptions propagate.
			if (usePrecommitBranch) {
				try {
					fetchFindingsForBranch(connectionDetails, projectId, branch, mappingResults, true);
					// If the pre-commit branch exists,
					// we continue here to skip the loop body below
					continue;
				} catch (BranchNotFoundException e) {
					LOGGER.debug("Pre-Commit branch {} does not exist.", e.getBranch());
				}
			}

			// Cancellation is checked before and after each regular branch request, so a canceled
			// task stops between branches with its finished results kept.
			checkIfTaskCanceled();
			try {
				fetchFindingsForBranch(connectionDetails, projectId, branch, mappingResults, false);
			} catch (BranchNotFoundException e) {
				// A missing regular branch fails this branch's pending resources with the API
				// cause and reports a notification, while the remaining branches continue.
				mappingResults.stream().filter(this::isPending)
						.forEach(mapping -> findingStateService.setFindingsFetchFailed(
								mapping.getLocalResource().getResource(),
								FindingsFetchFailure.of(EFindingFetchFailureCause.API,
										String.format("Branch %s not found", e.getBranch()))));
				URI server = connectionDetails.getServerCredentials().getServerUrl();
				notificationService.reportNotification(causeForFetchingFindings, ENotificationSeverity.ERROR,
						new MelnevoBranchNotFoundNotification(server, projectId, branch));
			}
			checkIfTaskCanceled();
		}
	}

	private void fetchFindingsForBranch(MelnevoConnectionDetails connectionDetails, String projectId, String branch,
										List<ResourceMappingResult> resultsOfBranch, boolean onPrecommitBranch)
			throws NetworkExceptionBase, ProjectNotFoundException, BranchNotFoundException {

		// Issues one server request per resource, so a folder root and the files selected below it
		// are requested separately.
		for (ResourceMappingResult mappingResult : resultsOfBranch) {

			RemoteResourceReference remoteResource = mappingResult.getRemoteResource();
			// In pre-commit mode each resource's remote reference is replaced by its pre-commit
			// counterpart, and branch is overwritten with that branch name. The name is then used
			// both for the commit and for building the findings.
			if (onPrecommitBranch) {
				remoteResource =
						PreCommitUtils.onPrecommitBranch(remoteResource, connectionDetails.getServerCredentials());
				branch = remoteResource.getBranch().orElse(null);
			}

			// For folders the result may be cut at maxFindings, so totalFindingsCount can exceed
			// the number of returned findings and is stored alongside them.
			IdeFindingsWithCount fetchedFindings =
					connectorService.getFindings(connectionDetails, projectId, remoteResource.getCodePath(), true,
							IdeCommit.head(branch), remoteResource.isFile() ? Integer.MAX_VALUE : maxFindings);

			List<IdeTrackedFinding> findingDtos = fetchedFindings.findings;
			LOGGER.debug("Got {} findings.", findingDtos.size());

			ResourceReference localResource = mappingResult.getLocalResource().getResource();
			List<IdeFinding> findings;
			// Only file results are written to the cache; folder results are stored in the state
			// service only.
			if (localResource.isFile()) {
				findings = IdeFindingUtils.extractFindings(findingDtos, branch, localResource, remoteResource);
				if (cacheBehaviour.shouldWrite()) {
					LOGGER.debug("Writing {} findings for {} to the cache.", findings.size(), localResource);
					findingsCache.updateFindings(remoteResource, null, findings);
				}
			} else {
				// Folder findings are spread out to the individual files below the local folder
				// rather than attached to the folder itself.
				findings = extractFolderFindings(findingDtos, branch, localResource, remoteResource);
			}
			findingStateService.setFindingsFetchSuccessful(localResource,
					FindingsFetchSuccess.of(fetchedFindings.totalFindingsCount, findings));
		}
	}

	/**
	 * For each finding, the remote folder's code path is removed from the finding's path, and the
	 * rest is resolved below the local folder. A finding at src/a/B.java under the remote folder
	 * src thus maps to a/B.java below the local folder.
	 */
	private static List<IdeFinding> extractFolderFindings(List<IdeTrackedFinding> findingDtos, String branch,
														  ResourceReference folderResource,
														  RemoteResourceReference remoteFolder) {
		List<IdeFinding> findings = new ArrayList<>();
		for (IdeTrackedFinding findingDto : findingDtos) {
			CodePath findingsPath = findingDto.codePath;
			// Findings whose path lies outside the remote folder cannot be placed locally, so they
			// are logged and skipped.
			if (!findingsPath.hasPrefix(remoteFolder.getCodePath())) {
				LOGGER.warn("Could not extract finding from DTO: {}", findingDto);
				continue;
			}
			ResourceReference localFileResource =
					ResourceReferenceUtils.resolveFile(folderResource,
							findingsPath.removePrefix(remoteFolder.getCodePath()));
			// The remote file reference keeps the folder's server, project and branch, together
			// with the finding's full code path.
			RemoteResourceReference remoteFileResource =
					RemoteResourceReference.forFile(remoteFolder.getServerUrl(), remoteFolder.getMelnevoProject(),
							remoteFolder.getBranch().orElse(null), findingsPath);

			// DTOs that extractFinding cannot turn into a finding yield an empty Optional and are
			// dropped.
			IdeFindingUtils.extractFinding(findingDto, branch, localFileResource, remoteFileResource)
					.ifPresent(findings::add);
		}
		return findings;
	}

	/**
	 * Lets the stream filters check the pending state by the mapping's local resource.
	 */
	private boolean isPending(ResourceMappingResult mappingResult) {
		return findingStateService.isPending(mappingResult.getLocalResource().getResource());
	}
}
