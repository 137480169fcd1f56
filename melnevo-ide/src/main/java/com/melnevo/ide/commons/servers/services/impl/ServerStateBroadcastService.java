package com.melnevo.ide.commons.servers.services.impl;

import com.melnevo.ide.commons.servers.EMelnevoServerState;
import com.melnevo.ide.commons.servers.services.IServerStateBroadcastService;
import com.melnevo.ide.commons.servers.services.IServerStateChangeListener;
import com.melnevo.ide.commons.util.EventListenableBase;

import java.net.URI;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the last known state of each Melnevo server in memory and notifies the listeners, on the updating thread,
 * of every update of a server's state, also one that repeats the known state.
 */
public class ServerStateBroadcastService extends EventListenableBase<IServerStateChangeListener>
		implements IServerStateBroadcastService {

	private final Map<URI, EMelnevoServerState> serverStates = new ConcurrentHashMap<>();

	@Override
	public Optional<EMelnevoServerState> getServerState(URI serverUrl) {
		return Optional.ofNullable(serverStates.get(serverUrl));
	}

	@Override
	public void updateServerState(URI serverUrl, EMelnevoServerState state) {
		Objects.requireNonNull(serverUrl);
		Objects.requireNonNull(state);
		serverStates.put(serverUrl, state);
		// Listeners wait for the outcome of each check, so a repeated state is told as well.
		notifyListeners(listener -> listener.stateChanged(serverUrl, state));
	}
}
