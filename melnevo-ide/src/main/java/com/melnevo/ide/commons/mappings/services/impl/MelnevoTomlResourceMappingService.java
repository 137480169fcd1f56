package com.melnevo.ide.commons.mappings.services.impl;

import com.google.common.collect.Sets;
import com.melnevo.ide.commons.mappings.ResourceMappingResult;
import com.melnevo.ide.commons.mappings.exceptions.MappingExceptionBase;
import com.melnevo.ide.commons.mappings.exceptions.NoMappingFoundException;
import com.melnevo.ide.commons.mappings.exceptions.ResourceNotMelnevoEnabledException;
import com.melnevo.ide.commons.mappings.exceptions.TomlConfigInvalidException;
import com.melnevo.ide.commons.mappings.services.IResourceMappingService;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.model.ResourceReferenceUtils;
import com.melnevo.ide.commons.model.VcsResourceReference;
import com.melnevo.ide.config.InvalidConfigException;
import com.melnevo.ide.config.MelnevoConfig;
import com.melnevo.ide.config.MelnevoConfigReader;
import com.melnevo.ide.config.path.CodePath;
import com.melnevo.ide.config.path.CodePathFragment;

import java.io.IOException;
import java.net.URI;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Maps {@link ResourceReference}s to {@link RemoteResourceReference}s using the {@code .melnevo.toml} files.
 */
public class MelnevoTomlResourceMappingService implements IResourceMappingService {

	private static final Logger LOGGER = LogManager.getLogger(MelnevoTomlResourceMappingService.class);

	private final MelnevoConfigReader configReader = new MelnevoConfigReader();

	@Override
	public ResourceMappingResult map(VcsResourceReference vcsResource) throws MappingExceptionBase {
		LOGGER.traceEntry(null, vcsResource);
		ResourceReference resource = vcsResource.getResource();
		if (!resource.hasPath()) {
			throw LOGGER.throwing(new NoMappingFoundException(vcsResource));
		}

		MelnevoConfig config = null;
		try {
			Path parent = folderOf(resource);
			if (parent != null) {
				// An empty read result leaves config null and is reported as not
				// Melnevo-enabled, the same as having no existing folder.
				config = this.configReader.read(parent).orElse(null);
			}
			if (config == null) {
				throw LOGGER.throwing(new ResourceNotMelnevoEnabledException(vcsResource));
			}
		} catch (InvalidConfigException e) {
			// The error points at the TOML file that failed to parse, which may differ from the
			// resource being mapped.
			throw LOGGER.throwing(new TomlConfigInvalidException(vcsResource,
					ResourceReference.forFile(e.getInvalidTomlFile().toUri()), e.getMessage(), e));
		} catch (IOException e) {
			throw LOGGER.throwing(new NoMappingFoundException(vcsResource, e));
		}

		LOGGER.debug("Mapping using Melnevo config {}.", config);

		RemoteResourceReference remoteResource = map(vcsResource, config);
		return LOGGER.traceExit(new ResourceMappingResult(vcsResource, remoteResource));
	}

	private RemoteResourceReference map(VcsResourceReference vcsResource, MelnevoConfig config) {
		ResourceReference resource = vcsResource.getResource();
		URI mappingRootUri = config.getLocalBasePath().toUri();
		ResourceReference projectRoot = ResourceReference.forFolder(mappingRootUri);
		// A branch set in the config takes precedence over the branch reported by the VCS
		String branch = config.getProjectBranchOverride().orElse(vcsResource.getBranch().orElse(null));
		// The remote path is the configured project path followed by the resource's path relative
		// to the configured local base path.
		CodePath codePath = computeCodePath(projectRoot, config.getProjectPath(), resource);
		// The branch is null when neither the config nor the VCS supplies one.
		return newRemoteResourceReference(resource, config.getServerUrl(), config.getProjectId(), branch, codePath);
	}

	private static RemoteResourceReference newRemoteResourceReference(ResourceReference localResource, URI serverUrl,
			String projectId, String branch, CodePath codePath) {
		// The remote reference kind follows the local resource: folders map to folders, everything
		// else to files.
		if (localResource.isFolder()) {
			return RemoteResourceReference.forFolder(serverUrl, projectId, branch, codePath);
		}
		return RemoteResourceReference.forFile(serverUrl, projectId, branch, codePath);
	}

	private static CodePath computeCodePath(ResourceReference mappingRoot, CodePath mappingRootPath,
			ResourceReference localResource) {
		CodePathFragment fragment = ResourceReferenceUtils.computeCodePathFragment(mappingRoot, localResource);
		return mappingRootPath.addSuffix(fragment);
	}

	/**
	 * Returns the nearest folder containing the given {@link ResourceReference} which has a {@code .melnevo.toml}
	 * file within. If the given resource points to a folder, resource mapping roots in the resource's subtree (eg. in
	 * subdirectories of resource) are returned too.
	 */
	@Override
	public Set<ResourceReference> findPotentialMappingRoots(ResourceReference resource) {
		if (!resource.hasPath()) {
			return Collections.emptySet();
		}
		if (resource.isFolder()) {
			return findPotentialMappingRootsForFolder(resource);
		} else {
			return findPotentialMappingRootUpwards(resource);
		}
	}

	private static Path folderOf(ResourceReference resource) {
		LOGGER.traceEntry(null, resource);
		Path currentPath = resource.toPath();
		// Walks up from the resource's own path to the nearest existing directory, so a file
		// yields its parent and a path that does not exist yet yields its closest existing
		// ancestor; null when no ancestor is a directory.
		while (currentPath != null && !Files.isDirectory(currentPath)) {
			currentPath = currentPath.getParent();
		}
		return LOGGER.traceExit(currentPath);
	}

	private static Set<ResourceReference> findPotentialMappingRootsForFolder(ResourceReference folder) {
		Set<ResourceReference> mappingRootsDownwards = findPotentialMappingRootsDownwards(folder);
		Set<ResourceReference> mappingRootsUpwards = findPotentialMappingRootUpwards(folder);
		// Guava's union is an unmodifiable view backed by both sets, so callers cannot add to the
		// result.
		return Sets.union(mappingRootsDownwards, mappingRootsUpwards);
	}

	private static Set<ResourceReference> findPotentialMappingRootUpwards(ResourceReference resource) {
		Path currentPath = folderOf(resource);
		// The search starts at the resource's own folder and stops at the first folder holding a
		// .melnevo.toml, so at most one root is returned: the innermost one.
		while (currentPath != null) {
			Path melnevoTomlFile = currentPath.resolve(".melnevo.toml");
			if (Files.exists(melnevoTomlFile)) {
				return Collections.singleton(ResourceReference.forFolder(currentPath.toUri()));
			}
			currentPath = currentPath.getParent();
		}
		return Collections.emptySet();
	}

	private static Set<ResourceReference> findPotentialMappingRootsDownwards(ResourceReference folder) {
		Set<ResourceReference> mappingRoots = new HashSet<>();
		try {
			// Entries that cannot be read are skipped, so the roots found elsewhere are kept
			Files.walkFileTree(folder.toPath(), new SimpleFileVisitor<>() {
				@Override
				public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) {
					if (file.getFileName() != null && file.getFileName().toString().equals(".melnevo.toml")) {
						mappingRoots.add(ResourceReference.forFolder(file.getParent().toUri()));
					}
					return FileVisitResult.CONTINUE;
				}

				@Override
				public FileVisitResult visitFileFailed(Path file, IOException e) {
					LOGGER.debug("Skipping inaccessible path {}.", file, e);
					return FileVisitResult.CONTINUE;
				}

				@Override
				public FileVisitResult postVisitDirectory(Path directory, IOException e) {
					return FileVisitResult.CONTINUE;
				}
			});
		} catch (IOException e) {
			// A subtree that cannot be searched yields no mapping roots
			return Collections.emptySet();
		}
		return mappingRoots;
	}

}
