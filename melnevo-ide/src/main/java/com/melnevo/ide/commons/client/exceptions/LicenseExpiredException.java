package com.melnevo.ide.commons.client.exceptions;

import com.melnevo.ide.commons.servers.EMelnevoServerState;

import java.net.URI;

/**
 * Thrown when a request needs a valid license, but the license of the Melnevo server is invalid or expired.
 */
public class LicenseExpiredException extends NetworkExceptionBase {

	private static final long serialVersionUID = 1L;

	/** Creates the exception with the given message. */
	public LicenseExpiredException(URI serverUrl, String message) {
		super(serverUrl, EMelnevoServerState.LICENSE_INVALID, message, null);
	}
}
