/*
 * Stand-in for the class org.jetbrains.plugins.github.api.data.pullrequest.GHPullRequestShort, of the bundled GitHub plugin, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package org.jetbrains.plugins.github.api.data.pullrequest;

import org.jetbrains.plugins.github.pullrequest.data.GHPRIdentifier;

import org.jetbrains.annotations.NotNull;

/** A pull request in a list. */
public interface GHPullRequestShort {

	/** The identifier. */
	@NotNull
	GHPRIdentifier getPrId();
}
