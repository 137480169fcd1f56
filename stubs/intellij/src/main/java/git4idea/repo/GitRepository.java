/*
 * Stand-in for the class git4idea.repo.GitRepository, of the bundled Git plugin, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package git4idea.repo;

import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;

/** A Git repository of the project. */
public interface GitRepository {

	/** The working tree root. */
	@NotNull
	VirtualFile getRoot();
}
