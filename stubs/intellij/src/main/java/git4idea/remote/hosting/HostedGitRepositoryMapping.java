/*
 * Stand-in for the class git4idea.remote.hosting.HostedGitRepositoryMapping, of the bundled Git plugin, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package git4idea.remote.hosting;

import git4idea.repo.GitRepository;

import org.jetbrains.annotations.NotNull;

/** A Git repository together with its hosted counterpart. */
public interface HostedGitRepositoryMapping {

	/** The local repository. */
	@NotNull
	GitRepository getGitRepository();
}
