/*
 * Stand-in for the class org.jetbrains.plugins.github.pullrequest.GHRepositoryConnectionManager, of the bundled GitHub plugin, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package org.jetbrains.plugins.github.pullrequest;

import git4idea.remote.hosting.HostedGitRepositoryConnection;
import git4idea.remote.hosting.SingleHostedGitRepositoryConnectionManager;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

import org.jetbrains.plugins.github.util.GHGitRepositoryMapping;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The project's connection to GitHub (a project service; looked up by reflection in the plugin). */
public class GHRepositoryConnectionManager
		implements SingleHostedGitRepositoryConnectionManager<HostedGitRepositoryConnection<GHGitRepositoryMapping>> {

	private final MutableStateFlow<HostedGitRepositoryConnection<GHGitRepositoryMapping>> state =
			StateFlowKt.MutableStateFlow(null);

	@Override
	public @NotNull StateFlow<HostedGitRepositoryConnection<GHGitRepositoryMapping>> getConnectionState() {
		return state;
	}

	/** Connects to the mapping, or disconnects with null. */
	public void connect(@Nullable GHGitRepositoryMapping mapping) {
		state.setValue(mapping == null ? null : () -> mapping);
	}
}
