/*
 * Supplies the GitHub side of the shared merge-request action. The repository comes from the
 * GitHub plugin's mapping for the project, and the request id comes from the pull request
 * identifier in the action's data context. The base class calls both hooks and hides the action
 * when either one returns null.
 */
package com.melnevo.ide.intellij.mappings.actions;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.project.Project;
import com.melnevo.ide.intellij.CompatibilityMethods;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.jetbrains.plugins.github.api.GHRepositoryPath;
import org.jetbrains.plugins.github.pullrequest.data.GHPRIdentifier;
import org.jetbrains.plugins.github.util.GHGitRepositoryMapping;

/** {@link AnAction} for opening the associated GitHub pull request in the browser. */
public class OpenGitHubPullRequestInBrowserAction extends OpenMergeRequestInBrowserActionBase {

	public OpenGitHubPullRequestInBrowserAction() {
		super(OpenGitHubPullRequestInBrowserAction.class);
	}

	@Override
	protected @Nullable SelectedRepository doGetSelectedRepository(Project project) {
		GHGitRepositoryMapping repositoryMapping = CompatibilityMethods.InGitHubPlugin.getRepositoryMappingFromProject(project);
		if (repositoryMapping == null) {
			return null;
		}
		GHRepositoryPath repositoryPath = repositoryMapping.getRepository().getRepositoryPath();
		// Owner and repository name are joined with a slash, e.g. owner "team" and repository
		// "app" give "team/app".
		return new SelectedRepository(
				repositoryMapping.getGitRepository().getRoot(),
				repositoryPath.getOwner() + "/" + repositoryPath.getRepository());
	}

	@Override
	protected @Nullable String doGetRequestId(DataContext dataContext) {
		GHPRIdentifier pullRequestIdentifier = CompatibilityMethods.InGitHubPlugin.getPullRequestIdentifierFromDataContext(dataContext);
		if (pullRequestIdentifier == null) {
			return null;
		}
		// The numeric pull request number becomes its decimal string, e.g. 42 gives "42".
		return String.valueOf(pullRequestIdentifier.getNumber());
	}
}
