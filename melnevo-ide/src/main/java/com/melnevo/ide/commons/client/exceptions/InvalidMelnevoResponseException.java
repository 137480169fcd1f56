package com.melnevo.ide.commons.client.exceptions;

import com.melnevo.ide.commons.servers.EMelnevoServerState;

import java.net.URI;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Thrown when the Melnevo server answers a request successfully, but the body of the answer is missing or cannot be
 * parsed.
 */
public class InvalidMelnevoResponseException extends NetworkExceptionBase {

	private static final long serialVersionUID = 1L;

	/** Creates the exception with the given description of the problem. */
	public InvalidMelnevoResponseException(URI serverUrl, String message) {
		this(serverUrl, message, null);
	}

	/** Creates the exception with the given description of the problem and its cause. */
	public InvalidMelnevoResponseException(URI serverUrl, String message, @Nullable Throwable cause) {
		super(serverUrl, EMelnevoServerState.UNREACHABLE,
				"Invalid response from Melnevo server " + serverUrl + ": " + message, cause);
	}
}
