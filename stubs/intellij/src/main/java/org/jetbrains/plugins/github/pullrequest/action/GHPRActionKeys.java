/*
 * Stand-in for the class org.jetbrains.plugins.github.pullrequest.action.GHPRActionKeys, of the bundled GitHub plugin, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package org.jetbrains.plugins.github.pullrequest.action;

import com.intellij.openapi.actionSystem.DataKey;

import org.jetbrains.plugins.github.pullrequest.data.GHPRIdentifier;

/** Data keys of the pull request views (looked up by reflection in the plugin). */
public final class GHPRActionKeys {

	private static final DataKey<GHPRIdentifier> PULL_REQUEST_ID = DataKey.create("org.jetbrains.plugins.github.pullrequest.id");

	private GHPRActionKeys() {
	}

	/** The key of the selected pull request's id. */
	public static DataKey<GHPRIdentifier> getPULL_REQUEST_ID() {
		return PULL_REQUEST_ID;
	}
}
