/*
 * Fetches live findings for folder resources and records each folder's outcome in the finding
 * fetch state service. doFetchFindings first widens the requested folders with the potential
 * mapping roots at or below them. It then maps each root to a server project, resolves the server
 * and fetches that root's findings. When usePreCommitBranch is set, each root is first tried on
 * the pre-commit branch and falls back to the base branch if that branch is missing. Mapping,
 * server lookup and base-branch failures produce a notification and a fetch failure, and the loop
 * moves on to the next folder.
 */
package com.melnevo.ide.commons.findings.tasks.fetcher;

import com.google.common.base.Preconditions;
import com.melnevo.ide.commons.client.BranchNotFoundException;
import com.melnevo.ide.commons.findings.EFindingFetchError;
import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.findings.FindingUtils;
import com.melnevo.ide.commons.findings.services.IFindingFetchStateService;
import com.melnevo.ide.commons.mappings.MappingUtils;
import com.melnevo.ide.commons.mappings.ResourceMappingResult;
import com.melnevo.ide.commons.mappings.services.IResourceMappingService;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.model.VcsResourceReference;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.TaskBase;
import com.melnevo.ide.commons.precommit.PreCommitUtils;
import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.ide.commons.servers.services.IServerCredentialsManager;
import com.melnevo.ide.commons.vcs.services.ICheckoutFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Contains the logic to fetch findings for the given folder resources.
 */
public class FolderFindingsFetcher extends LiveFindingsFetcherBase {
    private static final Logger LOGGER = LogManager.getLogger(FolderFindingsFetcher.class);

    /**
     * When true, each folder is first queried on the pre-commit branch built from its server and
     * base branch; when false, only the base branch is queried.
     */
    private final boolean usePreCommitBranch;

    private final ICheckoutFactory checkoutFactory;
    private final IServerCredentialsManager serverManager;
    private final IResourceMappingService resourceMappingService;
    private final IFindingFetchStateService findingStateService;

    public FolderFindingsFetcher(IServiceRegistry serviceRegistry, Collection<ResourceReference> fetchResources,
                                 INotificationService.ECause causeForFetchingFindings, TaskBase ownerTask, boolean usePreCommitBranch) {
        super(serviceRegistry, fetchResources, causeForFetchingFindings, ownerTask);
        // Any file reference fails construction immediately; an empty collection passes because
        // allMatch holds for no elements.
        Preconditions.checkArgument(fetchResources.stream().allMatch(ResourceReference::isFolder), "The FolderFindingsFetcher does not support files as ResourceReference.");
        this.usePreCommitBranch = usePreCommitBranch;
        this.checkoutFactory = serviceRegistry.getService(ICheckoutFactory.class);
        this.serverManager = serviceRegistry.getService(IServerCredentialsManager.class);
        this.resourceMappingService = serviceRegistry.getService(IResourceMappingService.class);
        this.findingStateService = serviceRegistry.getService(IFindingFetchStateService.class);
    }

    @Override
    protected void doFetchFindings(Set<ResourceReference> originFolderResources) throws InterruptedException {
        LOGGER.traceEntry((String) null, originFolderResources);
        // Roots are computed before any fetch, so nested mapping roots get their own pending,
        // success or failure state alongside the origin folders.
        Set<ResourceReference> roots = computeFetchRoots(originFolderResources);
        fetchFolderFindings(roots);
        LOGGER.traceExit();
    }

    /**
     * @return The computed roots to be checked for folder findings. Besides the origin folders, this contains the
     * potential mapping roots at or below them.
     */
    private Set<ResourceReference> computeFetchRoots(Set<ResourceReference> originFolderResources) {
        LOGGER.traceEntry((String) null, originFolderResources);
        // Copying the origins guarantees every origin is fetched even without mapping roots. The
        // set also drops duplicates: for origins /a and /a/b, a root /a/b/c found under both is
        // fetched once.
        Set<ResourceReference> fetchRoots = new HashSet<>(originFolderResources);
        for (ResourceReference originResource : originFolderResources) {
            Set<ResourceReference> additionalRoots = resourceMappingService.findPotentialMappingRoots(originResource).stream()
                    // only if the root is at or below the origin we collect findings for additional roots
                    .filter(root -> root.isAtOrBelow(originResource))
                    .collect(Collectors.toSet());
            LOGGER.trace(additionalRoots);
            // Roots above or beside the origin were filtered out, so a fetch never widens beyond
            // the folders that were asked for.
            fetchRoots.addAll(additionalRoots);
        }
        return LOGGER.traceExit(fetchRoots);
    }

    private void fetchFolderFindings(Collection<ResourceReference> folderResources) throws InterruptedException {
        for (ResourceReference folderResource : folderResources) {
            // Marking the folder pending before mapping means every exit path below replaces that
            // pending state with a success or a failure.
            findingStateService.setFindingsFetchPending(folderResource);

            ResourceMappingResult mappingResult = resourceMappingService.map(folderResource);
            // A mapping failure is recorded as an API error, and the remaining folders are still
            // processed.
            if (!mappingResult.isSuccessful()) {
                notificationService.showFailedMappingMessage(causeForFetchingFindings, folderResource, mappingResult.getMappingFailure());
                findingStateService.setFindingsFetchFailure(folderResource, EFindingFetchError.API, "Mapping problem.");
                continue;
            }

            URI serverUrl = mappingResult.getServerUrl();
            NamedServerDetails server = serverManager.getServer(serverUrl).orElse(null);
            // A mapped server URL with no configured server is recorded as a NETWORK error instead
            // of attempting a fetch.
            if (server == null) {
                notificationService.showServerUrlNotFoundError(serverUrl);
                findingStateService.setFindingsFetchFailure(folderResource, EFindingFetchError.NETWORK, "Server URL not found.");
                continue;
            }

            fetchFolderFindings(folderResource, mappingResult, server);
        }
    }

    private void fetchFolderFindings(ResourceReference folderResource, ResourceMappingResult mappingResult, NamedServerDetails server) throws InterruptedException {
        // The base branch may be null when MappingUtils yields nothing. The null is then passed
        // into both the pre-commit branch name and the VcsResourceReference.
        String baseBranch = MappingUtils.getBranch(checkoutFactory, folderResource, mappingResult)
                .orElse(null);

        if (usePreCommitBranch) {
            // try fetching the findings from the current virtual pre-commit branch first
            try {
                // The pre-commit branch name depends on both the server and the base branch, so
                // the same folder can map to different pre-commit branches on different servers.
                RemoteResourceReference remoteResource = mappingResult.getMappedResource(new VcsResourceReference(folderResource, PreCommitUtils.getPreCommitBranch(server, baseBranch)));
                doFetchFolderFindings(folderResource, remoteResource, server, baseBranch, mappingResult);
                // fetching succeeded, the findings for this folder were found
                return;
            } catch (BranchNotFoundException e) {
                // fetching failed with a BranchNotFoundException. The pre-commit branch probably doesn't exist yet
                LOGGER.debug("Pre-Commit branch {} does not exist.", e.getBranch());
                // A missing pre-commit branch is only logged, not shown to the user, because the
                // base-branch fetch below still runs.
                LOGGER.catching(e);
            }
        }
        // in all other cases we fetch from actual branch to see what's currently in the base branch
        try {
            RemoteResourceReference remoteResource = mappingResult.getMappedResource(new VcsResourceReference(folderResource, baseBranch));
            doFetchFolderFindings(folderResource, remoteResource, server, baseBranch, mappingResult);
        } catch (BranchNotFoundException e) {
            // Only a missing base branch is reported to the user, and the folder is marked as an
            // API failure naming the branch from the exception.
            notificationService.showMelnevoBranchNotFoundError(mappingResult.getServerUrl(), mappingResult.getProjectId(), baseBranch);
            findingStateService.setFindingsFetchFailure(folderResource, EFindingFetchError.API, String.format("Branch %s not found.", e.getBranch()));
        }
    }

    private void doFetchFolderFindings(ResourceReference localResource, RemoteResourceReference remoteResource,
                                       NamedServerDetails server, String baseBranch, ResourceMappingResult mappingResult) throws InterruptedException,
                                                                                                                                 BranchNotFoundException {
        // BranchNotFoundException propagates out of here, so the caller decides between falling
        // back and reporting. Success is stored only after every DTO has been converted.
        List<TrackedFinding> findingDtos = fetchFindingsDtos(server, mappingResult, localResource, remoteResource, true);
        List<Finding> findings = convertFindingDtos(findingDtos, baseBranch, mappingResult);
        findingStateService.setFindingsFetchSuccessful(localResource, findings);
    }

    /**
     * Each DTO's uniform path is converted to the local UniformPath type and resolved to a local
     * file through the mapping. DTOs whose path has no local file are skipped silently, as are
     * those for which extractFinding yields nothing. The surviving findings keep the input order.
     */
    private static List<Finding> convertFindingDtos(List<TrackedFinding> findingDtos, String baseBranch, ResourceMappingResult mappingResult) {
        List<Finding> findings = new ArrayList<>();
        for (TrackedFinding findingDto : findingDtos) {
            UniformPath uniformPath = UniformPathCompatibilityUtil.convert(findingDto.getLocation().getUniformPath());
            ResourceReference localFileResource = mappingResult.getLocalFile(uniformPath).orElse(null);
            if (localFileResource == null) {
                continue;
            }
            // The remote reference is built per file on the base branch, even when the DTOs came
            // from the pre-commit branch.
            RemoteResourceReference remoteFileResource = mappingResult.getMappedResource(new VcsResourceReference(localFileResource, baseBranch));
            FindingUtils.extractFinding(findingDto, baseBranch, localFileResource, remoteFileResource)
                        .ifPresent(findings::add);
        }
        return findings;
    }
}
