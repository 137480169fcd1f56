/*
 * Stand-in for the class org.jetbrains.plugins.gitlab.util.GitLabProjectPath, of the bundled GitLab plugin, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package org.jetbrains.plugins.gitlab.util;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/** Owner and name of a GitLab project. */
public final class GitLabProjectPath {

	private final String owner;
	private final String name;

	/** Creates the path. */
	public GitLabProjectPath(@NotNull String owner, @NotNull String name) {
		this.owner = Objects.requireNonNull(owner);
		this.name = Objects.requireNonNull(name);
	}

	/** The owner (group path). */
	public @NotNull String getOwner() {
		return owner;
	}

	/** The project name. */
	public @NotNull String getName() {
		return name;
	}
}
