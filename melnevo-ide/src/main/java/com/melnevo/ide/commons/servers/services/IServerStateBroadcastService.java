package com.melnevo.ide.commons.servers.services;

import com.melnevo.ide.commons.plugin.IPluginService;
import com.melnevo.ide.commons.servers.EMelnevoServerState;
import com.melnevo.ide.commons.util.IEventListenable;

import java.net.URI;
import java.util.Optional;

/**
 * Keeps the last known state of each Melnevo server and tells the {@linkplain IServerStateChangeListener listeners}
 * of each update.
 */
public interface IServerStateBroadcastService extends IPluginService, IEventListenable<IServerStateChangeListener> {

	/** Returns the last known state of the server with the given URL, or empty if none is known yet. */
	Optional<EMelnevoServerState> getServerState(URI serverUrl);

	/** Records the new state of the server with the given URL and notifies the listeners, also if it is unchanged. */
	void updateServerState(URI serverUrl, EMelnevoServerState state);
}
