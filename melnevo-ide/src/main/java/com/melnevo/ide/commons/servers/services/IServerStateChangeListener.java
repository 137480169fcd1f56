package com.melnevo.ide.commons.servers.services;

import com.melnevo.ide.commons.servers.EMelnevoServerState;

import java.net.URI;

/**
 * Listens to updates of the state of Melnevo servers, see {@link IServerStateBroadcastService}.
 */
@FunctionalInterface
public interface IServerStateChangeListener {

	/** Called on each update of the state of the server with the given URL, also one that repeats the state. */
	void stateChanged(URI serverUrl, EMelnevoServerState state);
}
