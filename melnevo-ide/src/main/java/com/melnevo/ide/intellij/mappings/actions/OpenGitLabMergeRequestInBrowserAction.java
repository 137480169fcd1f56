/*
 * Supplies the GitLab side of the shared merge-request action. The repository comes from the
 * GitLab plugin's project mapping. The request id is searched for in two places in turn: first the
 * merge request details in the data context, then the merge request view model. An id is found if
 * either one is present, and null hides the action.
 */
package com.melnevo.ide.intellij.mappings.actions;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.project.Project;
import com.melnevo.ide.intellij.CompatibilityMethods;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.jetbrains.plugins.gitlab.mergerequest.data.GitLabMergeRequestDetails;
import org.jetbrains.plugins.gitlab.mergerequest.ui.details.GitLabMergeRequestViewModel;
import org.jetbrains.plugins.gitlab.util.GitLabProjectMapping;
import org.jetbrains.plugins.gitlab.util.GitLabProjectPath;

/** {@link AnAction} for opening the associated GitLab merge request in the browser. */
public class OpenGitLabMergeRequestInBrowserAction extends OpenMergeRequestInBrowserActionBase {

	public OpenGitLabMergeRequestInBrowserAction() {
		super(OpenGitLabMergeRequestInBrowserAction.class);
	}

	@Override
	protected @Nullable SelectedRepository doGetSelectedRepository(Project project) {
		GitLabProjectMapping projectMapping = CompatibilityMethods.InGitLabPlugin.getProjectMappingFromProject(project);
		if (projectMapping == null) {
			return null;
		}
		GitLabProjectPath projectPath = projectMapping.getRepository().getProjectPath();
		// Builds the same "owner/name" form that the GitHub action builds, here from the project
		// path's owner and name.
		return new SelectedRepository(
				projectMapping.getGitRepository().getRoot(),
				projectPath.getOwner() + "/" + projectPath.getName());
	}

	@Override
	protected @Nullable String doGetRequestId(DataContext dataContext) {
		GitLabMergeRequestDetails mergeRequestDetails = CompatibilityMethods.InGitLabPlugin
				.getMergeRequestDetailsFromDataContext(dataContext);
		// Details take precedence, and their iid is returned unchanged.
		if (mergeRequestDetails != null) {
			return mergeRequestDetails.getIid();
		}

		GitLabMergeRequestViewModel mergeRequestViewModel =
				dataContext.getData(GitLabMergeRequestViewModel.Companion.getDATA_KEY());
		if (mergeRequestViewModel != null) {
			// The view model's number may carry a leading "!", which is removed so both sources
			// give the same bare id.
			return stripReferencePrefix(mergeRequestViewModel.getNumber());
		}
		return null;
	}

	/**
	 * Removes at most one leading "!": "!17" gives "17", "17" stays "17", and "!!17" gives "!17".
	 */
	private static String stripReferencePrefix(String mergeRequestId) {
		if (mergeRequestId.startsWith("!")) {
			return mergeRequestId.substring(1);
		}
		return mergeRequestId;
	}
}
