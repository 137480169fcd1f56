package com.melnevo.ide.eclipse.mappings.services;

import com.melnevo.ide.client.adt.AdtUriMapping;
import com.melnevo.ide.commons.mappings.MappingProblem;
import com.melnevo.ide.commons.mappings.ResourceMappingResult;
import com.melnevo.ide.commons.model.IIDEProject;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.plugin.services.IResourceResolutionService;
import com.melnevo.ide.commons.servers.services.IServerStateBroadcastService;
import com.melnevo.ide.commons.servers.services.IMelnevoServerManager;
import com.melnevo.ide.eclipse.model.EclipseProject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.ide.commons.ui.adt.AdtUtils;
import org.eclipse.core.resources.IProject;

/**
 * See {@link LegacyResourceMappingService}.
 * <p>
 * Specialized for Eclipse: resources of ADT projects are mapped via {@link AdtUriMapping}.
 */
public class EclipseResourceMappingService extends LegacyResourceMappingService {
    /**
     * Non-ADT projects are handed to the legacy mapping. ADT projects are mapped by AdtUriMapping
     * and do not use a configured prefix mapping.
     */
    private static final Logger LOGGER = LogManager.getLogger(EclipseResourceMappingService.class);

    public EclipseResourceMappingService(IResourceResolutionService resolutionService, IMelnevoServerManager serverManager,
                                         IServerStateBroadcastService broadcastService) {
        super(resolutionService, serverManager, broadcastService);
    }

    @Override
    public ResourceMappingResult map(ResourceReference resource) {
        // The first two checks repeat those in the superclass so that ADT resources also fail on
        // them. The server check runs first, so with no servers every resource reports that
        // problem.
        LOGGER.traceEntry(null, resource);

        // Mapping requires at least one configured Melnevo server
        if (serverManager.getAllServerUrls().isEmpty()) {
            return LOGGER.traceExit(ResourceMappingResult.failure(MappingProblem.noServersConfigured()));
        }

        IIDEProject ideProject = resolutionService.getContainingProject(resource).orElse(null);
        if (ideProject == null) {
            return LOGGER.traceExit(ResourceMappingResult.failure(MappingProblem.resourceOutsideMappingRoot()));
        }

        // Assumes the resolution service only returns EclipseProject instances; any other
        // IIDEProject throws ClassCastException here.
        IProject project = ((EclipseProject) ideProject).getProject();
        if (!AdtUtils.isAdtProject(project)) {
            return LOGGER.traceExit(super.map(resource));
        }

        return LOGGER.traceExit(AdtUriMapping.map(resource));
    }
}
