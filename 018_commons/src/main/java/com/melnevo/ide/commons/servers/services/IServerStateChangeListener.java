package com.melnevo.ide.commons.servers.services;

import com.melnevo.ide.commons.servers.EMelnevoServerState;

import java.net.URI;

/**
 * Listens to changes of the state of Melnevo servers, see {@link IServerStateBroadcastService}.
 */
@FunctionalInterface
public interface IServerStateChangeListener {

	/** Called when the state of the server with the given URL has changed to the given state. */
	void stateChanged(URI serverUrl, EMelnevoServerState state);
}
