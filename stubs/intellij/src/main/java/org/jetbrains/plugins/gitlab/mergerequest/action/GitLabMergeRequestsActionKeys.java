/*
 * Stand-in for the class org.jetbrains.plugins.gitlab.mergerequest.action.GitLabMergeRequestsActionKeys, of the bundled GitLab plugin, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package org.jetbrains.plugins.gitlab.mergerequest.action;

import com.intellij.openapi.actionSystem.DataKey;

import org.jetbrains.plugins.gitlab.mergerequest.data.GitLabMergeRequestDetails;

/** Data keys of the merge request views (looked up by reflection in the plugin). */
public final class GitLabMergeRequestsActionKeys {

	private static final DataKey<GitLabMergeRequestDetails> SELECTED = DataKey.create("org.jetbrains.plugins.gitlab.mergerequest.selected");

	private GitLabMergeRequestsActionKeys() {
	}

	/** The key of the selected merge request. */
	public static DataKey<GitLabMergeRequestDetails> getSELECTED() {
		return SELECTED;
	}
}
