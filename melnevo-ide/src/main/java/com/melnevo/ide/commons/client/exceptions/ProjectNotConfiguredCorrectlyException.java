package com.melnevo.ide.commons.client.exceptions;

import com.melnevo.ide.commons.servers.EMelnevoServerState;

import java.net.URI;

/**
 * Thrown when the Melnevo server answers with an internal server error (HTTP 500), which usually means that the
 * requested project is not configured correctly on the server.
 */
public class ProjectNotConfiguredCorrectlyException extends NetworkExceptionBase {

	private static final long serialVersionUID = 1L;

	/** Creates the exception for the given server. */
	public ProjectNotConfiguredCorrectlyException(URI serverUrl) {
		super(serverUrl, EMelnevoServerState.NOT_CONFIGURED);
	}
}
