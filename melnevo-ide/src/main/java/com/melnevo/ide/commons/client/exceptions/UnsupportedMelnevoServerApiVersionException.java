package com.melnevo.ide.commons.client.exceptions;

import com.melnevo.ide.commons.client.MelnevoVersionRange;
import com.melnevo.ide.commons.servers.EMelnevoServerState;

import java.net.URI;

/**
 * Thrown when even the newest API version that a Melnevo server supports is older than the oldest one that this
 * client can talk to.
 */
public class UnsupportedMelnevoServerApiVersionException extends NetworkExceptionBase {

	private static final long serialVersionUID = 1L;

	/** Creates the exception for the server at the given URL and the API versions it supports. */
	public UnsupportedMelnevoServerApiVersionException(URI serverUrl, MelnevoVersionRange supportedApiVersions) {
		super(serverUrl, EMelnevoServerState.API_VERSION_MISMATCH,
				"The Melnevo server " + serverUrl + " only supports the API versions " + supportedApiVersions
						+ ", which this client does not support",
				null);
	}
}
