/*
 * Stand-in for the class org.jetbrains.plugins.gitlab.mergerequest.data.GitLabMergeRequestDetails, of the bundled GitLab plugin, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package org.jetbrains.plugins.gitlab.mergerequest.data;

import org.jetbrains.annotations.NotNull;

/** Details of a merge request. */
public interface GitLabMergeRequestDetails {

	/** The project-local merge request number. */
	@NotNull
	String getIid();
}
