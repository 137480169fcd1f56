/*
 * Stand-in for the class git4idea.remote.hosting.HostedGitRepositoryConnection, of the bundled Git plugin, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package git4idea.remote.hosting;

import org.jetbrains.annotations.NotNull;

/** The active connection to a hosted repository. */
public interface HostedGitRepositoryConnection<M extends HostedGitRepositoryMapping> {

	/** The mapping connected to. */
	@NotNull
	M getRepo();
}
