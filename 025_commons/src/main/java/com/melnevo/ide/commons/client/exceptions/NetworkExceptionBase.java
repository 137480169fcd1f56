package com.melnevo.ide.commons.client.exceptions;

import com.melnevo.ide.commons.servers.EMelnevoServerState;

import java.net.URI;

public abstract class NetworkExceptionBase extends Exception {

	private final EMelnevoServerState serverState;

	/**
	 * Constructs a new exception with the given detail message. The cause is not initialized.
	 *
	 * @param message the detail message
	 */
	public NetworkExceptionBase(String message, EMelnevoServerState serverState) {
		this(message, serverState, null);
	}

	/**
	 * Constructs a new exception with the given detail message and cause.
	 *
	 * @param message           the detail message
	 * @param exceptionHappened the underlying exception that happened
	 */
	public NetworkExceptionBase(String message, EMelnevoServerState serverState, Throwable exceptionHappened) {
		super(message, exceptionHappened);
		this.serverState = serverState;
	}

	/**
	 * Constructs a new exception with a detail message derived from the server state. The cause is not initialized.
	 *
	 * @param serverUrl The URL of the Melnevo server the failed request was directed at.
	 */
	public NetworkExceptionBase(URI serverUrl, EMelnevoServerState serverState) {
		this(serverUrl, serverState, null);
	}

	/**
	 * Constructs a new exception with a detail message derived from the server state and the given cause.
	 *
	 * @param serverUrl         The URL of the Melnevo server the failed request was directed at.
	 * @param exceptionHappened the underlying exception that happened
	 */
	public NetworkExceptionBase(URI serverUrl, EMelnevoServerState serverState, Throwable exceptionHappened) {
		super(createMessageFromServerState(serverUrl, serverState), exceptionHappened);
		this.serverState = serverState;
	}

	protected static String createMessageFromServerState(URI serverUrl, EMelnevoServerState serverState) {
		switch (serverState) {
			case UNREACHABLE:
			case NOT_AUTHENTICATED:
			case API_VERSION_MISMATCH:
			case NOT_CONFIGURED:
			case LICENSE_INVALID: {
				String reason = serverState.getDescription();
				return "Unable to establish a connection to " + serverUrl + ": " + reason;
			}
		}
		throw new IllegalStateException(serverState + " is not an invalid server state");
	}

	public EMelnevoServerState getServerState() {
		return serverState;
	}
}
