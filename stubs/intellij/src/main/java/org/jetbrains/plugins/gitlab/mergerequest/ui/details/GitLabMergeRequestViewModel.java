/*
 * Stand-in for the class org.jetbrains.plugins.gitlab.mergerequest.ui.details.GitLabMergeRequestViewModel, of the bundled GitLab plugin, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package org.jetbrains.plugins.gitlab.mergerequest.ui.details;

import com.intellij.openapi.actionSystem.DataKey;

import org.jetbrains.annotations.NotNull;

/** The view model of a shown merge request. */
public interface GitLabMergeRequestViewModel {

	/** The companion holding the data key. */
	Companion Companion = new Companion();

	/** The merge request reference, such as "!17". */
	@NotNull
	String getNumber();

	/** Holds the data key. */
	final class Companion {

		private static final DataKey<GitLabMergeRequestViewModel> DATA_KEY =
				DataKey.create("org.jetbrains.plugins.gitlab.mergerequest.viewmodel");

		private Companion() {
		}

		/** The key of the shown merge request. */
		public @NotNull DataKey<GitLabMergeRequestViewModel> getDATA_KEY() {
			return DATA_KEY;
		}
	}
}
