package com.melnevo.ide.commons.client.exceptions;

import com.melnevo.ide.commons.servers.EMelnevoServerState;

import java.net.URI;

/**
 * Thrown when a request to the Melnevo server fails on the network level, e.g. because the host is unknown, the
 * connection is refused or the request timed out.
 */
public class MelnevoUnreachableException extends NetworkExceptionBase {

	private static final long serialVersionUID = 1L;

	/** Creates the exception with the I/O failure that made the server unreachable. */
	public MelnevoUnreachableException(URI serverUrl, Throwable cause) {
		super(serverUrl, EMelnevoServerState.UNREACHABLE,
				createMessageFromServerState(serverUrl, EMelnevoServerState.UNREACHABLE) + ": " + cause, cause);
	}
}
