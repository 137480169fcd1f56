package com.melnevo.ide.intellij.servers;

import com.melnevo.ide.commons.servers.EMelnevoServerState;

import icons.MelnevoIcons;

import javax.swing.Icon;

/** Maps server states to plugin icons. */
public class ServerStateIconLookup {

	/**
	 * Looks up the plugin icon to be used for a server with the given state.
	 *
	 * @param state The server's state.
	 * @return The icon representing the state in the UI.
	 */
	public static Icon lookupIcon(EMelnevoServerState state) {
		// A null state throws NullPointerException at the switch, so callers must map null
		// themselves.
		switch (state) {

			case REACHABLE:
				return MelnevoIcons.REACHABLE;
			case DISABLED_FOR_PROJECT:
				return MelnevoIcons.DISABLE;
			case NOT_CONFIGURED:
				return MelnevoIcons.NOT_CONFIGURED;
			case NOT_AUTHENTICATED:
			// These three failure states share one icon.
			case API_VERSION_MISMATCH:
			case UNREACHABLE:
				return MelnevoIcons.UNREACHABLE;
		}
		// Reached only for a state constant not listed above.
		throw new IllegalArgumentException("Unknown server state: " + state);
	}
}
