package com.melnevo.ide.eclipse.mappings.services;

import com.melnevo.ide.client.PrefixMappingRegistry;
import com.melnevo.ide.client.adt.AdtUriMapping;
import com.melnevo.ide.commons.mappings.ResourceMappingResult;
import com.melnevo.ide.commons.mappings.exceptions.MappingExceptionBase;
import com.melnevo.ide.commons.mappings.exceptions.ResourceNotMelnevoEnabledException;
import com.melnevo.ide.commons.mappings.services.impl.MelnevoTomlResourceMappingService;
import com.melnevo.ide.commons.model.IIDEProject;
import com.melnevo.ide.commons.model.VcsResourceReference;
import com.melnevo.ide.commons.plugin.services.IResourceResolutionService;
import com.melnevo.ide.eclipse.model.EclipseProject;

import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.ide.commons.ui.adt.AdtUtils;
import org.eclipse.core.resources.IProject;

/**
 * See {@link MelnevoTomlResourceMappingService}.
 * <p>
 * Specialized for Eclipse: resources of ADT projects are mapped via {@link AdtUriMapping}.
 */
public class EclipseResourceMappingService extends MelnevoTomlResourceMappingService {
    /**
     * Non-ADT projects are handed to the .melnevo.toml mapping. ADT projects are mapped by AdtUriMapping
     * with the server and project set on the project's 'Melnevo' property page.
     */
    private static final Logger LOGGER = LogManager.getLogger(EclipseResourceMappingService.class);

    private final IResourceResolutionService resolutionService;

    public EclipseResourceMappingService(IResourceResolutionService resolutionService) {
        this.resolutionService = Objects.requireNonNull(resolutionService);
    }

    @Override
    public ResourceMappingResult map(VcsResourceReference resource) throws MappingExceptionBase {
        LOGGER.traceEntry(null, resource);

        IIDEProject ideProject = resolutionService.getContainingProject(resource.getResource()).orElse(null);
        if (ideProject == null) {
            return LOGGER.traceExit(super.map(resource));
        }

        // Assumes the resolution service only returns EclipseProject instances; any other
        // IIDEProject throws ClassCastException here.
        IProject project = ((EclipseProject) ideProject).getProject();
        if (!AdtUtils.isAdtProject(project)) {
            return LOGGER.traceExit(super.map(resource));
        }
        // ADT projects are enabled on their property page.
        if (!PrefixMappingRegistry.getInstance(project).isMelnevoEnabled()) {
            throw LOGGER.throwing(new ResourceNotMelnevoEnabledException(resource));
        }

        return LOGGER.traceExit(AdtUriMapping.map(resource));
    }
}
