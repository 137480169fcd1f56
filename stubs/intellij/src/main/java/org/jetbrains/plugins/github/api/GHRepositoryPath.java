/*
 * Stand-in for the class org.jetbrains.plugins.github.api.GHRepositoryPath, of the bundled GitHub plugin, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package org.jetbrains.plugins.github.api;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/** Owner and name of a GitHub repository. */
public final class GHRepositoryPath {

	private final String owner;
	private final String repository;

	/** Creates the path. */
	public GHRepositoryPath(@NotNull String owner, @NotNull String repository) {
		this.owner = Objects.requireNonNull(owner);
		this.repository = Objects.requireNonNull(repository);
	}

	/** The owner. */
	public @NotNull String getOwner() {
		return owner;
	}

	/** The repository name. */
	public @NotNull String getRepository() {
		return repository;
	}
}
