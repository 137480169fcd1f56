/*
 * Maps a local resource to its remote location by running a fixed series of checks. It first
 * checks that any server URLs are configured. It then checks that the resource belongs to an IDE
 * project and sits at or below that project's root. Finally it checks that the project settings
 * name a server known to the server manager and a remote project, and then hands the path mapping
 * to the settings. The first failing check decides the failure result and its problem. Only a
 * missing remote project also pushes NOT_CONFIGURED state for the resolved server to the broadcast
 * service.
 */
package com.melnevo.ide.commons.mappings.services.impl;

import com.melnevo.ide.commons.mappings.IDEProjectSettings;
import com.melnevo.ide.commons.mappings.MappingProblem;
import com.melnevo.ide.commons.mappings.ResourceMappingResult;
import com.melnevo.ide.commons.mappings.services.IIDEProjectSettingsService;
import com.melnevo.ide.commons.mappings.services.IResourceMappingService;
import com.melnevo.ide.commons.model.IIDEProject;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.model.ResourceReferenceUtils;
import com.melnevo.ide.commons.plugin.services.IResourceResolutionService;
import com.melnevo.ide.commons.servers.EMelnevoServerState;
import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.ide.commons.servers.services.IServerStateBroadcastService;
import com.melnevo.ide.commons.servers.services.IMelnevoServerManager;

import java.net.URI;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Default implementation of the {@link IResourceMappingService}. */
public class LegacyResourceMappingService implements IResourceMappingService {

	private static final Logger LOGGER = LogManager.getLogger(LegacyResourceMappingService.class);

	private final IServerStateBroadcastService broadcastService;

	private final IIDEProjectSettingsService settingsService;

	protected final IResourceResolutionService resolutionService;

	protected final IMelnevoServerManager serverManager;

	/**
	 * All four collaborators are required, and a null argument fails at once with a
	 * NullPointerException from requireNonNull.
	 */
	public LegacyResourceMappingService(IResourceResolutionService resolutionService,
										IMelnevoServerManager serverManager, IServerStateBroadcastService broadcastService,
										IIDEProjectSettingsService settingsService) {
		this.broadcastService = Objects.requireNonNull(broadcastService);
		this.settingsService = Objects.requireNonNull(settingsService);
		this.resolutionService = Objects.requireNonNull(resolutionService);
		this.serverManager = Objects.requireNonNull(serverManager);
	}

	/** {@inheritDoc} */
	@Override
	public ResourceMappingResult map(ResourceReference resource) {
		LOGGER.traceEntry(null, resource);

		// This global check runs before any project lookup, so with no server URLs every resource
		// gets noServersConfigured, even one outside any project.
		if (serverManager.getAllServerUrls().isEmpty()) {
			return LOGGER.traceExit(ResourceMappingResult.failure(MappingProblem.noServersConfigured()));
		}

		IIDEProject ideProject = resolutionService.getContainingProject(resource).orElse(null);
		if (ideProject == null) {
			return LOGGER.traceExit(ResourceMappingResult.failure(MappingProblem.resourceOutsideMappingRoot()));
		}

		ResourceReference projectRoot = ideProject.getRootDirectory();
		// A containing project can be found for a resource that still lies outside its root
		// directory, and that case reports the same problem as having no project at all.
		if (!resource.isAtOrBelow(projectRoot)) {
			return LOGGER.traceExit(ResourceMappingResult.failure(MappingProblem.resourceOutsideMappingRoot()));
		}

		IDEProjectSettings settings = settingsService.getSettings(ideProject);
		// Settings are required to be non-empty before the server and project entries are read;
		// empty settings report the root as not configured.
		if (settings.isEmpty()) {
			return LOGGER.traceExit(ResourceMappingResult.failure(
					MappingProblem.mappingRootNotConfigured(projectRoot)));
		}

		String serverId = settings.getMelnevoServer().orElse(null);
		if (serverId == null) {
			return LOGGER.traceExit(ResourceMappingResult.failure(MappingProblem.noMelnevoServer(projectRoot)));
		}
		// The configured id can name a server the manager no longer knows, which this null check
		// turns into melnevoServerUnknown.
		NamedServerDetails server = serverManager.getNamedServerDetails(serverId);
		if (server == null) {
			return LOGGER.traceExit(
					ResourceMappingResult.failure(MappingProblem.melnevoServerUnknown(projectRoot, serverId)));
		}

		String projectId = settings.getMelnevoProject().orElse(null);
		if (projectId == null) {
			// The server is resolved but has no remote project, so its state is broadcast as
			// NOT_CONFIGURED before the failure is returned.
			broadcastService.updateServerState(server, EMelnevoServerState.NOT_CONFIGURED);
			return LOGGER.traceExit(
					ResourceMappingResult.failure(MappingProblem.noMelnevoProject(projectRoot)));
		}

		// The resource path is made relative to the project root before the settings map it.
		// URI.create throws IllegalArgumentException on a malformed server URL, and that exception
		// propagates instead of becoming a failure result.
		ResourceMappingResult result = settings.map(
				URI.create(server.getUrl()), projectRoot, ResourceReferenceUtils.computeRelativeUniformPath(
						projectRoot, resource
				)
		);
		return LOGGER.traceExit(result);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Set<ResourceReference> findPotentialMappingRoots(ResourceReference resource) {
		// The same containing-project lookup as in map is used, so the result is either empty or
		// exactly that one project's root.
		IIDEProject ideProject = resolutionService.getContainingProject(resource).orElse(null);
		if (ideProject == null) {
			return Collections.emptySet();
		}

		return Collections.singleton(ideProject.getRootDirectory());
	}

}
