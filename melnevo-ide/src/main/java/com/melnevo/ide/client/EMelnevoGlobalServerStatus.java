package com.melnevo.ide.client;

import com.melnevo.ide.commons.servers.EMelnevoServerState;
import com.melnevo.ide.commons.servers.services.IMelnevoServerManager;
import com.melnevo.ide.commons.servers.services.IServerStateBroadcastService;
import java.net.URI;
import java.util.List;
import java.util.Optional;

/** The status of all configured Melnevo servers together, as shown by the server-status toolbar button. */
public enum EMelnevoGlobalServerStatus {

	/** All enabled servers are reachable. */
	REACHABLE,

	/** Some enabled servers are reachable, others not (or not yet checked). */
	MIXED,

	/** No enabled server is reachable. */
	UNREACHABLE,

	/** No server is configured and enabled. */
	DISABLED;

	/** Computes the status from the enabled servers and their last broadcast states. */
	public static EMelnevoGlobalServerStatus of(IMelnevoServerManager serverManager,
			IServerStateBroadcastService broadcastService) {
		List<URI> enabledServers = serverManager.getAllServerUrls().stream().filter(serverManager::isServerEnabled)
				.toList();
		if (enabledServers.isEmpty()) {
			return DISABLED;
		}
		// A server whose license is invalid is reachable too; its license failures have their own notifications.
		long reachable = enabledServers.stream().map(broadcastService::getServerState)
				.filter(state -> state.equals(Optional.of(EMelnevoServerState.REACHABLE))
						|| state.equals(Optional.of(EMelnevoServerState.LICENSE_INVALID))).count();
		if (reachable == enabledServers.size()) {
			return REACHABLE;
		}
		if (reachable == 0) {
			return UNREACHABLE;
		}
		return MIXED;
	}
}
