package com.melnevo.ide.commons.client.exceptions;

import com.melnevo.ide.commons.servers.EMelnevoServerState;

import java.net.URI;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Base class of the exceptions for failed requests to a Melnevo server. Each carries the state that the server is in
 * as a consequence of the failure.
 */
public abstract class NetworkExceptionBase extends Exception {

	private static final long serialVersionUID = 1L;

	private final EMelnevoServerState serverState;

	/**
	 * The URL of the Melnevo server the failed request was directed at. Only null for exceptions created with a
	 * message-only constructor; such subclasses override {@link #getServerUrl()}.
	 */
	private final @Nullable URI serverUrl;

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
		this.serverUrl = null;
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
		this(serverUrl, serverState, createMessageFromServerState(serverUrl, serverState), exceptionHappened);
	}

	/**
	 * Constructs a new exception with the given detail message and cause.
	 *
	 * @param serverUrl         The URL of the Melnevo server the failed request was directed at.
	 * @param message           the detail message
	 * @param exceptionHappened the underlying exception that happened, or null
	 */
	public NetworkExceptionBase(URI serverUrl, EMelnevoServerState serverState, String message,
			@Nullable Throwable exceptionHappened) {
		super(message, exceptionHappened);
		this.serverState = serverState;
		this.serverUrl = serverUrl;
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

	/** The state of the server that the failure implies. */
	public EMelnevoServerState getServerState() {
		return serverState;
	}

	/** The URL of the Melnevo server the failed request was directed at. */
	public URI getServerUrl() {
		return serverUrl;
	}
}
