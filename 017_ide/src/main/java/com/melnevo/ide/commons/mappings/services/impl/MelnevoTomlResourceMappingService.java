package com.melnevo.ide.commons.mappings.services.impl;

import com.google.common.collect.Sets;
import com.melnevo.ide.commons.mappings.MappingProblem;
import com.melnevo.ide.commons.mappings.ResourceMappingResult;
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
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Service that is defined and configured by a <code>melnevo.toml</code> configuration file located in a local project.
 * In order that the service finds the correct Melnevo project, the project must contain
 * a <code>melnevo.toml</code> configuration file within directory structures up-wards of any
 * requested {@link ResourceReference} for
 * {@link #map(VcsResourceReference)}.
 */
public class MelnevoTomlResourceMappingService implements IResourceMappingService {

    private static final Logger LOGGER = LogManager.getLogger(MelnevoTomlResourceMappingService.class);

    /**
     * When non-null, this branch wins over both the branch override in the config and the
     * checked-out branch of the resource.
     */
    @Nullable
    private final String branchOverride;

    private final MelnevoConfigReader configReader;

    public MelnevoTomlResourceMappingService() {
        this(null);
    }

    public MelnevoTomlResourceMappingService(@Nullable String branchOverride) {
        this.configReader = new MelnevoConfigReader();
        this.branchOverride = branchOverride;
    }

    @Override
    public ResourceMappingResult map(VcsResourceReference vcsResource) {
        LOGGER.traceEntry(null, vcsResource);

        ResourceReference resource = vcsResource.getResource();
        if (!resource.hasPath()) {
            // Non-local resources can never be mapped.
            return LOGGER.traceExit(ResourceMappingResult.failure(MappingProblem.noMappingFound()));
        }

        MelnevoConfig config;
        try {
            // Resolves to the nearest existing directory. It is null only if no ancestor of the
            // path exists, and that case is treated like a missing config.
            Path parent = folderOf(resource);
            if (parent != null) {
                config = this.configReader.read(parent).orElse(null);
            } else {
                config = null;
            }
            // No config found means the resource is reported as not Melnevo-enabled, rather than
            // as a general mapping failure.
            if (config == null) {
                return LOGGER.traceExit(
                        ResourceMappingResult.failure(MappingProblem.resourceNotMelnevoEnabled(null)));
            }
        } catch (InvalidConfigException e) {
            // An invalid config is reported with the offending file and message so the user can
            // correct it.
            LOGGER.catching(e);
            return LOGGER.traceExit(
                    ResourceMappingResult.failure(MappingProblem.tomlConfigInvalid(e.getInvalidTomlFile(), e.getMessage())));
        } catch (IOException e) {
            // I/O errors while reading the config are logged and reported the same way as having
            // no mapping at all.
            LOGGER.catching(e);
            return LOGGER.traceExit(ResourceMappingResult.failure(MappingProblem.noMappingFound()));
        }

        LOGGER.debug("Mapping using Melnevo config {}.", config);

        RemoteResourceReference remoteResource = map(vcsResource, config);
        return LOGGER.traceExit(ResourceMappingResult.success(vcsResource, remoteResource));
    }

    private RemoteResourceReference map(VcsResourceReference vcsResource, MelnevoConfig config) {
        ResourceReference resource = vcsResource.getResource();

        URI mappingRootUri = config.getLocalBasePath().toUri();
        ResourceReference projectRoot = ResourceReference.forFolder(mappingRootUri);

        // Precedence is the constructor override, then the config's project branch override, then
        // the checked-out branch. The result may be null if none of them is set.
        String branch = getProjectBranchOverride(config).orElse(vcsResource.getBranch().orElse(null));
        // The resource's location below the config's local base path is appended to the project
        // path configured in the toml.
        CodePath codePath = computeCodePath(projectRoot, config.getProjectPath(), resource);
        return createRemoteResource(config.getServerUrl(), config.getProjectId(), branch, codePath, resource);
    }

    private Optional<String> getProjectBranchOverride(MelnevoConfig config) {
        if (this.branchOverride != null) {
            return Optional.of(branchOverride);
        }

        return config.getProjectBranchOverride();
    }

    private static RemoteResourceReference createRemoteResource(URI serverUrl, String projectId, String branch,
                                                                CodePath codePath, ResourceReference localResource) {
        // Whether the remote reference is a file or a folder follows the local resource, not the
        // config.
        if (localResource.isFolder()) {
            return RemoteResourceReference.forFolder(serverUrl, projectId, branch, codePath);
        }

        return RemoteResourceReference.forFile(serverUrl, projectId, branch, codePath);
    }

    /**
     * Computes the correct {@link CodePath} for the given resource, based on the project
     * root defined by the provided Melnevo project.
     */
    private static CodePath computeCodePath(ResourceReference mappingRoot, CodePath mappingRootPath,
                                            ResourceReference localResource) {
        CodePathFragment fragment = ResourceReferenceUtils.computeCodePathFragment(mappingRoot, localResource);
        return mappingRootPath.addSuffix(fragment);
    }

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

    /**
     * Returns whether the given path is a valid mapping root, i.e. the local location of the project
     * root directory defined by the given Melnevo config.
     */
    private static boolean isPotentialMappingRoot(MelnevoConfig config, Path path) {
        // Exact path equality, so a config read from a subdirectory only matches there if its base
        // path is that subdirectory itself.
        return config.getLocalBasePath().equals(path);
    }

    /**
     * Traverses up the tree from the resource and returns the parent folder if the resource is a file, returns the
     * resource itself if it is a folder.
     */
    private static Path folderOf(ResourceReference resource) {
        LOGGER.traceEntry(null, resource);

        Path currentPath = resource.toPath();
        // Files.isDirectory is false for paths that do not exist, so a deleted file or folder
        // resolves to its nearest existing ancestor.
        while (currentPath != null && !Files.isDirectory(currentPath)) {
            currentPath = currentPath.getParent();
        }

        return LOGGER.traceExit(currentPath);
    }

    private Set<ResourceReference> findPotentialMappingRootsForFolder(ResourceReference folder) {
        Set<ResourceReference> potentialMappingRootsDownwards = findPotentialMappingRootsDownwards(folder);
        Set<ResourceReference> potentialMappingRootUpwards = findPotentialMappingRootUpwards(folder);
        // Roots below and above the folder are combined, and a root found both ways appears once.
        return Sets.union(potentialMappingRootsDownwards, potentialMappingRootUpwards);
    }

    /**
     * Walks up the directory tree to find potential mapping roots for the given resource.
     */
    private Set<ResourceReference> findPotentialMappingRootUpwards(ResourceReference resource) {
        // Walk up the directory tree until we reach the base path of the config
        Path currentPath = folderOf(resource);
        // Yields at most one root. The walk stops with an empty result at the first directory
        // where no config is found or reading fails.
        while (currentPath != null) {
            MelnevoConfig config;
            try {
                config = this.configReader.read(currentPath).orElse(null);
                if (config == null) {
                    return Collections.emptySet();
                }
            } catch (InvalidConfigException | IOException e) {
                return Collections.emptySet();
            }

            // The config applies here but is based higher up, so keep climbing until the current
            // directory equals its base path.
            if (!isPotentialMappingRoot(config, currentPath)) {
                // Move up to the parent directory
                currentPath = currentPath.getParent();
                continue;
            }

            return Collections.singleton(ResourceReference.forFolder(currentPath.toUri()));
        }

        return Collections.emptySet();
    }

    private Set<ResourceReference> findPotentialMappingRootsDownwards(ResourceReference folder) {
        try {
            MelnevoConfigVisitor melnevoConfigVisitor = new MelnevoConfigVisitor();
            // Visits every directory of the subtree and reads a config for each one.
            // Entries that cannot be accessed are skipped, so the walk keeps the roots found elsewhere.
            Files.walkFileTree(folder.toPath(), melnevoConfigVisitor);
            return melnevoConfigVisitor.getPotentialMappingRoots();
        } catch (IOException e) {
            return Collections.emptySet();
        }
    }

    /**
     * Non-static so it can reuse the outer service's config reader.
     */
    private final class MelnevoConfigVisitor extends SimpleFileVisitor<Path> {

        private final Set<ResourceReference> potentialMappingRoots = new HashSet<>();

        @Override
        public FileVisitResult preVisitDirectory(Path directory, BasicFileAttributes attrs) {
            if (isPotentialMappingRoot(directory)) {
                potentialMappingRoots.add(ResourceReference.forFolder(directory.toUri()));
            }

            // Keep descending after a match so that nested mapping roots are found as well.
            return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult visitFileFailed(Path file, IOException exc) {
            LOGGER.debug("Skipping inaccessible path {}.", file, exc);
            return FileVisitResult.CONTINUE;
        }

        private Set<ResourceReference> getPotentialMappingRoots() {
            // A copy, so callers cannot change the visitor's collected state.
            return new HashSet<>(potentialMappingRoots);
        }

        private boolean isPotentialMappingRoot(Path directory) {
            MelnevoConfig config;
            try {
                config = MelnevoTomlResourceMappingService.this.configReader.read(directory).orElse(null);
                if (config == null) {
                    return false;
                }
            } catch (InvalidConfigException | IOException e) {
                return false;
            }

            return MelnevoTomlResourceMappingService.isPotentialMappingRoot(config, directory);
        }
    }
}
