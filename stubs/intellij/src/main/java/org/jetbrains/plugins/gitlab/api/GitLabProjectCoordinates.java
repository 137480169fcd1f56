/*
 * Stand-in for the class org.jetbrains.plugins.gitlab.api.GitLabProjectCoordinates, of the bundled GitLab plugin, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package org.jetbrains.plugins.gitlab.api;

import java.util.Objects;

import org.jetbrains.plugins.gitlab.util.GitLabProjectPath;
import org.jetbrains.annotations.NotNull;

/** A GitLab project on a server. */
public final class GitLabProjectCoordinates {

	private final GitLabProjectPath projectPath;

	/** Creates the coordinates. */
	public GitLabProjectCoordinates(@NotNull GitLabProjectPath projectPath) {
		this.projectPath = Objects.requireNonNull(projectPath);
	}

	/** The project path. */
	public @NotNull GitLabProjectPath getProjectPath() {
		return projectPath;
	}
}
