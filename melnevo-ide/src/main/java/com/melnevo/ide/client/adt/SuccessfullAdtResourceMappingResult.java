/*
 * Maps a local Eclipse file in an ADT project to a remote resource on the configured Melnevo
 * server and project. The result reports itself as successful, and asking it for a mapping root or
 * a mapping failure throws. `getMappedResource` finds the workspace file and asks the ADT URI
 * mapping service for its ADT URI. It derives a Melnevo name from that URI's path and asks the
 * server for the matching project path. Whenever a step can't resolve the file, the result falls
 * back to an unmapped reference carrying the local URI and no branch.
 */
package com.melnevo.ide.client.adt;

import com.sap.adt.tools.core.urimapping.AdtUriMappingServiceFactory;
import com.sap.adt.tools.core.urimapping.IAdtUriMappingService;
import com.melnevo.ide.client.ResourceMapperException;
import com.melnevo.ide.client.ServerDetailsJobBase;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.client.exceptions.ProjectNotFoundException;
import com.melnevo.ide.commons.client.services.IMelnevoConnectorService;
import com.melnevo.ide.commons.mappings.MappingProblem;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.model.VcsResourceReference;
import com.melnevo.ide.commons.servers.MelnevoConnectionDetails;
import com.melnevo.ide.eclipse.plugin.EclipseServiceRegistry;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;

/** Maps an ADT resource from Eclipse to the correct remote resource on the configured Melnevo instance. */
public class SuccessfullAdtResourceMappingResult {
	private final URI serverUrl;
	private final String project;

	/** Creates a mapping result for the given server and project. */
	public SuccessfullAdtResourceMappingResult(URI serverUrl, String project) {
		this.serverUrl = serverUrl;
		this.project = project;
	}

	public boolean isSuccessful() {
		return true;
	}

	public URI getServerUrl() {
		return serverUrl;
	}

	public String getProjectId() {
		return project;
	}

	public Optional<String> getBranchOverride() {
		return Optional.empty();
	}

	public ResourceReference getMappingRoot() {
		throw new IllegalStateException("ADT has no mapping roots.");
	}

	/**
	 * Non-files, files without exactly one workspace match, and lookups that throw mapper, network
	 * or project-not-found exceptions all yield the unmapped reference instead of an error.
	 */
	public RemoteResourceReference getMappedResource(VcsResourceReference localResource) {
		ResourceReference resourceReference = localResource.getResource();
		if (!resourceReference.isFile()) {
			return createUnmappedRemote(resourceReference);
		}

		IFile[] files = ResourcesPlugin.getWorkspace().getRoot()
				.findFilesForLocationURI(resourceReference.toUri());

		// For example, a file reached through two workspace projects gives two matches and is
		// treated as unmapped.
		if (files.length != 1) {
			return createUnmappedRemote(resourceReference);
		}
		IFile file = files[0];

		IAdtUriMappingService iAdtUriMappingService = AdtUriMappingServiceFactory.createUriMappingService();
		try {
			URI adtUri = iAdtUriMappingService.getAdtUri(file);
			String melnevoPath = AdtUriMapping.getMelnevoName(adtUri.getPath(), file.getProject());
			MelnevoConnectionDetails serverDetails = ServerDetailsJobBase.getServerDetails(serverUrl.toString());
			List<String> projectMappings = EclipseServiceRegistry.getInstance().getService(
					IMelnevoConnectorService.class)
					.getProjectMappings(serverDetails,
							project,
							"",
							Collections.singletonList(melnevoPath));

			String fullPath;
			// Only a single returned mapping is used; a null, empty or multi-entry list falls back
			// to prefixing the Melnevo name, so "a/b" becomes "$PRECOMMIT/a/b".
			if (projectMappings != null && projectMappings.size() == 1) {
				fullPath = projectMappings.get(0);
			} else {
				fullPath = "$PRECOMMIT/" + melnevoPath;
			}

			// The remote branch comes from the local resource and is null when none is set.
			String branch = localResource.getBranch().orElse(null);

			return RemoteResourceReference.forFile(serverUrl, project, branch, fullPath);
		} catch (ResourceMapperException | NetworkExceptionBase | ProjectNotFoundException e) {
			// An ADT path with no Melnevo name is reported as unmapped rather than guessed.
			return createUnmappedRemote(resourceReference);
		}
	}

	public MappingProblem getMappingFailure() {
		throw new IllegalStateException("Resource mapping was successful.");
	}

	/**
	 * Uses the whole local URI string as the remote path with a null branch.
	 */
	private RemoteResourceReference createUnmappedRemote(ResourceReference resource) {
		return RemoteResourceReference.forFile(serverUrl, project, null, resource.toUri().toString());
	}
}
