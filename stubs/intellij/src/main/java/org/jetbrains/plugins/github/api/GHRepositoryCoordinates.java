/*
 * Stand-in for the class org.jetbrains.plugins.github.api.GHRepositoryCoordinates, of the bundled GitHub plugin, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package org.jetbrains.plugins.github.api;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/** A GitHub repository on a server. */
public final class GHRepositoryCoordinates {

	private final GHRepositoryPath repositoryPath;

	/** Creates the coordinates. */
	public GHRepositoryCoordinates(@NotNull GHRepositoryPath repositoryPath) {
		this.repositoryPath = Objects.requireNonNull(repositoryPath);
	}

	/** The repository path. */
	public @NotNull GHRepositoryPath getRepositoryPath() {
		return repositoryPath;
	}
}
