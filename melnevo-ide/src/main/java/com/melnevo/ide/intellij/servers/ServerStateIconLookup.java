package com.melnevo.ide.intellij.servers;

import com.melnevo.ide.commons.servers.EMelnevoServerState;

import icons.MelnevoIcons;

import javax.swing.Icon;

/**
 * Looks up the correct icon to display for a corresponding {@link EMelnevoServerState} state.
 */
public class ServerStateIconLookup {

	/** Looks up the correct icon to display for a corresponding {@link EMelnevoServerState} state. */
	public static Icon lookupIcon(EMelnevoServerState state) {
		switch (state) {
		case REACHABLE:
			return MelnevoIcons.ServerStates.REACHABLE;
		case NOT_CONFIGURED:
			return MelnevoIcons.ServerStates.NOT_CONFIGURED;
		case LICENSE_INVALID:
			return MelnevoIcons.ServerStates.LICENSE_INVALID;
		case NOT_AUTHENTICATED:
		// These states have no icon of their own and are shown like an unreachable server.
		case API_VERSION_MISMATCH:
		case UNREACHABLE:
			return MelnevoIcons.ServerStates.UNREACHABLE;
		default:
			// Any state not listed ends here, so every new enum constant needs a case.
			throw new IllegalArgumentException("Unknown server state: " + state);
		}
	}

}
