/*
 * Stand-in for the class org.jetbrains.plugins.github.pullrequest.data.GHPRIdentifier, of the bundled GitHub plugin, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package org.jetbrains.plugins.github.pullrequest.data;

/** Identifies a pull request. */
public interface GHPRIdentifier {

	/** The pull request number. */
	long getNumber();
}
