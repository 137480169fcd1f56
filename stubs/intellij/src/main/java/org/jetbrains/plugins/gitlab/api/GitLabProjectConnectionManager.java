/*
 * Stand-in for the class org.jetbrains.plugins.gitlab.api.GitLabProjectConnectionManager, of the bundled GitLab plugin, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package org.jetbrains.plugins.gitlab.api;

import git4idea.remote.hosting.HostedGitRepositoryConnection;
import git4idea.remote.hosting.SingleHostedGitRepositoryConnectionManager;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

import org.jetbrains.plugins.gitlab.util.GitLabProjectMapping;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The project's connection to GitLab (a project service; looked up by reflection in the plugin). */
public class GitLabProjectConnectionManager
		implements SingleHostedGitRepositoryConnectionManager<HostedGitRepositoryConnection<GitLabProjectMapping>> {

	private final MutableStateFlow<HostedGitRepositoryConnection<GitLabProjectMapping>> state =
			StateFlowKt.MutableStateFlow(null);

	@Override
	public @NotNull StateFlow<HostedGitRepositoryConnection<GitLabProjectMapping>> getConnectionState() {
		return state;
	}

	/** Connects to the mapping, or disconnects with null. */
	public void connect(@Nullable GitLabProjectMapping mapping) {
		state.setValue(mapping == null ? null : () -> mapping);
	}
}
