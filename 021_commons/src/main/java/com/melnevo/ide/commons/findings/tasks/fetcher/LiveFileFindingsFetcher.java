/*
 * Fetches live findings for individual file resources, consulting and updating a findings cache
 * according to ECacheBehaviour. doFetchFindings marks every file pending and then maps each one to
 * a server project and branch. It builds the remote resource and resolves the server.
 * fetchAndUpdateFindings then returns cached findings when allowed, or fetches from the server and
 * optionally stores the result. Mapping, server and branch failures become per-file failures with
 * a notification, and the loop continues with the next file.
 */
package com.melnevo.ide.commons.findings.tasks.fetcher;

import com.google.common.base.Preconditions;
import com.melnevo.ide.commons.client.exceptions.BranchNotFoundException;
import com.melnevo.ide.commons.findings.EFindingFetchError;
import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.findings.FindingUtils;
import com.melnevo.ide.commons.findings.services.IFetchFindingsTaskCache;
import com.melnevo.ide.commons.mappings.MappingUtils;
import com.melnevo.ide.commons.mappings.ResourceMappingResult;
import com.melnevo.ide.commons.mappings.services.IResourceMappingService;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.model.VcsResourceReference;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.TaskBase;
import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.ide.commons.servers.services.IServerCredentialsManager;
import com.melnevo.ide.commons.vcs.services.ICheckoutFactory;

import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.TrackedFinding;

/**
 * Contains the logic to fetch findings for the given file resources.
 */
public class LiveFileFindingsFetcher extends LiveFindingsFetcherBase {
    private static final Logger LOGGER = LogManager.getLogger(LiveFileFindingsFetcher.class);

    private final ICheckoutFactory checkoutFactory;
    private final IServerCredentialsManager serverManager;
    private final IResourceMappingService resourceMappingService;
    private final IFetchFindingsTaskCache findingsCache;

    /**
     * Controls separately whether the cache is read before fetching (shouldRead) and whether
     * fetched findings are written back (shouldWrite).
     */
    private final ECacheBehaviour cacheBehaviour;

    public LiveFileFindingsFetcher(IServiceRegistry serviceRegistry, Collection<ResourceReference> fetchResources,
                                   INotificationService.ECause causeForFetchingFindings, TaskBase ownerTask, ECacheBehaviour cacheBehaviour) {
        super(serviceRegistry, fetchResources, causeForFetchingFindings, ownerTask);
        // Folder references fail construction immediately; an empty collection passes because
        // allMatch holds for no elements.
        Preconditions.checkArgument(fetchResources.stream().allMatch(ResourceReference::isFile), "The LiveFileFindingsFetcher does not support folders as ResourceReference.");
        this.cacheBehaviour = cacheBehaviour;
        this.checkoutFactory = serviceRegistry.getService(ICheckoutFactory.class);
        this.serverManager = serviceRegistry.getService(IServerCredentialsManager.class);
        this.resourceMappingService = serviceRegistry.getService(IResourceMappingService.class);
        this.findingsCache = serviceRegistry.getService(IFetchFindingsTaskCache.class);
    }

    @Override
    public void doFetchFindings(Set<ResourceReference> fetchFileResources) throws InterruptedException {
        LOGGER.traceEntry("Fetching findings for selected resources {}.", fetchFileResources);

        // All files are set to pending before any mapping or network work, so files later in the
        // loop already show as pending while earlier ones are being fetched.
        fetchFileResources.forEach(findingStateService::setFindingsFetchPending);

        for (ResourceReference localResource : fetchFileResources) {
            ResourceMappingResult mappingResult = resourceMappingService.map(localResource);
            // A mapping failure is recorded as an API error for this file only.
            if (!mappingResult.isSuccessful()) {
                notificationService.showFailedMappingMessage(causeForFetchingFindings, localResource, mappingResult.getMappingFailure());
                findingStateService.setFindingsFetchFailure(localResource, EFindingFetchError.API, "Mapping problem.");
                continue;
            }

            // The base branch may be null when MappingUtils yields nothing. The null then flows
            // into the remote resource, the cache key and the fetch.
            String baseBranch = MappingUtils.getBranch(checkoutFactory, localResource, mappingResult)
                    .orElse(null);
            RemoteResourceReference remoteResource = mappingResult.getMappedResource(new VcsResourceReference(localResource, baseBranch));
            // The server URL is taken from the remote resource built for the base branch.
            URI serverUrl = remoteResource.getServerUrl();
            NamedServerDetails server = serverManager.getServer(serverUrl).orElse(null);
            if (server == null) {
                notificationService.showServerUrlNotFoundError(serverUrl);
                findingStateService.setFindingsFetchFailure(localResource, EFindingFetchError.NETWORK, "Server URL not found.");
                continue;
            }
            fetchAndUpdateFindings(localResource, remoteResource, server, baseBranch, mappingResult);
        }
        LOGGER.traceExit();
    }

    private void fetchAndUpdateFindings(ResourceReference localResource, RemoteResourceReference remoteResource,
                                        NamedServerDetails server, String baseBranch, ResourceMappingResult mappingResult) throws InterruptedException {
        // Both the cache read and the cache write key on the branch and the resource, with null as
        // the third argument, so a read can hit an entry written below.
        if (cacheBehaviour.shouldRead()) {
            // check whether we have cached findings for the resource on this branch
            List<Finding> cachedFindings = findingsCache.getFindings(
                    baseBranch,
                    localResource,
                    null
            ).orElse(null);
            // Only an empty Optional counts as a miss; a cached empty list is a hit and skips the
            // server fetch.
            if (cachedFindings != null) {
                // cached findings are used instead of fetching them from the server
                LOGGER.debug("Using cached {} findings for {}.", cachedFindings.size(), localResource);
                findingStateService.setFindingsFetchSuccessful(localResource, cachedFindings);
                return;
            }
        }

        try {
            List<TrackedFinding> findingDtos = fetchFindingsDtos(server, mappingResult, localResource, remoteResource, false);
            List<Finding> findings = FindingUtils.extractFindings(findingDtos, baseBranch, localResource, remoteResource);
            // The fetch state is set before the cache write. Nothing is cached when the fetch
            // throws, so a missing branch never leaves a stale entry.
            findingStateService.setFindingsFetchSuccessful(localResource, findings);
            if (cacheBehaviour.shouldWrite()) {
                LOGGER.debug("Writing {} findings for {} to the cache.", findings.size(), localResource);
                findingsCache.updateFindings(
                        baseBranch,
                        localResource,
                        null,
                        findings
                );
            }
        } catch (BranchNotFoundException e) {
            // A missing branch is shown to the user and recorded as an API failure naming the
            // branch from the exception.
            notificationService.showMelnevoBranchNotFoundError(mappingResult.getServerUrl(), mappingResult.getProjectId(), baseBranch);
            findingStateService.setFindingsFetchFailure(localResource, EFindingFetchError.API, String.format("Branch %s not found", e.getBranch()));
        }
    }
}
