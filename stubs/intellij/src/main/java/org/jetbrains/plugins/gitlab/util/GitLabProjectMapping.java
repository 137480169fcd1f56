/*
 * Stand-in for the class org.jetbrains.plugins.gitlab.util.GitLabProjectMapping, of the bundled GitLab plugin, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package org.jetbrains.plugins.gitlab.util;

import git4idea.remote.hosting.HostedGitRepositoryMapping;
import git4idea.repo.GitRepository;

import java.util.Objects;

import org.jetbrains.plugins.gitlab.api.GitLabProjectCoordinates;
import org.jetbrains.annotations.NotNull;

/** A Git repository mapped to a GitLab project. */
public final class GitLabProjectMapping implements HostedGitRepositoryMapping {

	private final GitLabProjectCoordinates repository;
	private final GitRepository gitRepository;

	/** Creates the mapping. */
	public GitLabProjectMapping(@NotNull GitLabProjectCoordinates repository, @NotNull GitRepository gitRepository) {
		this.repository = Objects.requireNonNull(repository);
		this.gitRepository = Objects.requireNonNull(gitRepository);
	}

	/** The GitLab project. */
	public @NotNull GitLabProjectCoordinates getRepository() {
		return repository;
	}

	@Override
	public @NotNull GitRepository getGitRepository() {
		return gitRepository;
	}
}
