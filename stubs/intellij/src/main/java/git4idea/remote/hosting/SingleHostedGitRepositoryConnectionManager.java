/*
 * Stand-in for the class git4idea.remote.hosting.SingleHostedGitRepositoryConnectionManager, of the bundled Git plugin, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package git4idea.remote.hosting;

import kotlinx.coroutines.flow.StateFlow;

import org.jetbrains.annotations.NotNull;

/** Keeps the one active connection of a project to a hosted repository. */
public interface SingleHostedGitRepositoryConnectionManager<C extends HostedGitRepositoryConnection<?>> {

	/** The connection, or null inside, when none is active. */
	@NotNull
	StateFlow<C> getConnectionState();
}
