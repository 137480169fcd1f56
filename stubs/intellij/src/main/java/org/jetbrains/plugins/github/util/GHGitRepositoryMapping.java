/*
 * Stand-in for the class org.jetbrains.plugins.github.util.GHGitRepositoryMapping, of the bundled GitHub plugin, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package org.jetbrains.plugins.github.util;

import git4idea.remote.hosting.HostedGitRepositoryMapping;
import git4idea.repo.GitRepository;

import java.util.Objects;

import org.jetbrains.plugins.github.api.GHRepositoryCoordinates;
import org.jetbrains.annotations.NotNull;

/** A Git repository mapped to a GitHub repository. */
public final class GHGitRepositoryMapping implements HostedGitRepositoryMapping {

	private final GHRepositoryCoordinates repository;
	private final GitRepository gitRepository;

	/** Creates the mapping. */
	public GHGitRepositoryMapping(@NotNull GHRepositoryCoordinates repository, @NotNull GitRepository gitRepository) {
		this.repository = Objects.requireNonNull(repository);
		this.gitRepository = Objects.requireNonNull(gitRepository);
	}

	/** The GitHub repository. */
	public @NotNull GHRepositoryCoordinates getRepository() {
		return repository;
	}

	@Override
	public @NotNull GitRepository getGitRepository() {
		return gitRepository;
	}
}
