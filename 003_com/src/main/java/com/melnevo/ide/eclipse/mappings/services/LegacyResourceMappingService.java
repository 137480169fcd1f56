/*
 * Maps a local resource to a remote location by finding its containing project and passing it to
 * that project's legacy prefix mapping. map runs a fixed chain of checks: servers configured,
 * containing project found, resource under the project root, mapping present, server id set and
 * known, project id set. It returns a failure result at the first check that fails instead of
 * throwing. On success the mapping gets the server URL as a URI, the project root and the
 * resource's path relative to that root. findPotentialMappingRoots offers the containing project's
 * root as the only candidate.
 */
package com.melnevo.ide.eclipse.mappings.services;

import com.melnevo.ide.client.PrefixMappingRegistry;
import com.melnevo.ide.commons.mappings.ILegacyResourceMapping;
import com.melnevo.ide.commons.mappings.MappingProblem;
import com.melnevo.ide.commons.mappings.ResourceMappingResult;
import com.melnevo.ide.commons.mappings.services.IResourceMappingService;
import com.melnevo.ide.commons.model.IIDEProject;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.model.ResourceReferenceUtils;
import com.melnevo.ide.commons.plugin.services.IResourceResolutionService;
import com.melnevo.ide.commons.servers.EMelnevoServerState;
import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.ide.commons.servers.services.IServerStateBroadcastService;
import com.melnevo.ide.commons.servers.services.IMelnevoServerManager;
import com.melnevo.ide.eclipse.model.EclipseProject;

import java.net.URI;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Service that encapsulates the business logic for mapping a local resource to remote resources, based on the
 * mapping configured for the containing project.
 */
public class LegacyResourceMappingService implements IResourceMappingService {
    private static final Logger LOGGER = LogManager.getLogger(LegacyResourceMappingService.class);

    /**
     * Manages the servers defined by the user.
     */
    protected final IMelnevoServerManager serverManager;

    /**
     * Used to broadcast whenever a server's state changes.
     */
    private final IServerStateBroadcastService broadcastService;

    /**
     * Finds the IDE project that contains a resource; map and findPotentialMappingRoots both start
     * from its answer.
     */
    protected final IResourceResolutionService resolutionService;

    public LegacyResourceMappingService(
            IResourceResolutionService resolutionService,
            IMelnevoServerManager serverManager,
            IServerStateBroadcastService broadcastService
    ) {
        // Null dependencies fail here with a NullPointerException rather than later inside map.
        this.broadcastService = Objects.requireNonNull(broadcastService);
        this.resolutionService = Objects.requireNonNull(resolutionService);
        this.serverManager = Objects.requireNonNull(serverManager);
    }

    /**
     * Maps the <code>resource</code> relative to the root directory of its containing project, using the mapping
     * configured for that project.
     *
     * @return the mapping result, or a failure describing why the resource could not be mapped.
     */
    @Override
    public ResourceMappingResult map(ResourceReference resource) {
        LOGGER.traceEntry(null, resource);

        // Mapping requires at least one configured Melnevo server
        if (serverManager.getAllServerUrls().isEmpty()) {
            // Each return path is wrapped in traceExit so that it pairs with the traceEntry above.
            return LOGGER.traceExit(ResourceMappingResult.failure(MappingProblem.noServersConfigured()));
        }

        // An empty Optional becomes null and is reported as a resource outside the mapping root,
        // the same as the check below.
        IIDEProject project = resolutionService.getContainingProject(resource).orElse(null);
        if (project == null) {
            return LOGGER.traceExit(ResourceMappingResult.failure(MappingProblem.resourceOutsideMappingRoot()));
        }

        ResourceReference projectRoot = project.getRootDirectory();
        // The relative path computed at the end assumes the resource lies at or below the root, so
        // anything else is rejected first.
        if (!resource.isAtOrBelow(projectRoot)) {
            return LOGGER.traceExit(ResourceMappingResult.failure(MappingProblem.resourceOutsideMappingRoot()));
        }

        // Null means the project has no mapping, which is reported against the project root.
        ILegacyResourceMapping mapping = getMapping(project);
        if (mapping == null) {
            return LOGGER.traceExit(ResourceMappingResult.failure(MappingProblem.mappingRootNotConfigured(projectRoot)));
        }

        String serverId = mapping.getMelnevoServer();
        if (serverId == null) {
            return LOGGER.traceExit(ResourceMappingResult.failure(MappingProblem.noMelnevoServer(projectRoot)));
        }

        NamedServerDetails server = serverManager.getNamedServerDetails(serverId);
        if (server == null) {
            return LOGGER.traceExit(ResourceMappingResult.failure(MappingProblem.melnevoServerUnknown(projectRoot, serverId)));
        }

        String projectId = mapping.getMelnevoProject();
        if (projectId == null) {
            // This is the only failure that changes server state; the server is known by now, so
            // it can be marked NOT_CONFIGURED.
            broadcastService.updateServerState(server, EMelnevoServerState.NOT_CONFIGURED);
            return LOGGER.traceExit(ResourceMappingResult.failure(MappingProblem.noMelnevoProject(projectRoot)));
        }

        // URI.create throws IllegalArgumentException for a malformed server URL, and that
        // exception propagates rather than becoming a failure result.
        ResourceMappingResult result =
                mapping.map(URI.create(server.getUrl()), projectRoot, ResourceReferenceUtils.computeRelativeUniformPath(projectRoot, resource));
        return LOGGER.traceExit(result);
    }

    @Override
    public Set<ResourceReference> findPotentialMappingRoots(ResourceReference resource) {
        // Unlike map, no server or mapping checks are made here, so a root is returned even when
        // nothing is configured for it.
        IIDEProject project = resolutionService.getContainingProject(resource).orElse(null);
        if (project == null) {
            return Collections.emptySet();
        }
        return Collections.singleton(project.getRootDirectory());
    }

    protected ILegacyResourceMapping getMapping(IIDEProject project) {
        // The cast requires every project passed in to be an EclipseProject; any other
        // implementation throws ClassCastException. Subclasses may override this lookup.
        return PrefixMappingRegistry.getInstance(((EclipseProject) project).getProject());
    }
}
