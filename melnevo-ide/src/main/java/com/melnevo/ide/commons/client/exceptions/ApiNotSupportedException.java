package com.melnevo.ide.commons.client.exceptions;

import com.melnevo.ide.commons.client.MelnevoVersion;
import com.melnevo.ide.commons.servers.EMelnevoServerState;

import java.net.URI;
import java.util.Objects;

/**
 * Thrown when a service call needs a newer Melnevo server than the connected one.
 */
public class ApiNotSupportedException extends NetworkExceptionBase {

	private static final long serialVersionUID = 1L;

	private final MelnevoVersion minimumRequiredServerVersion;

	/**
	 * Creates the exception.
	 *
	 * @param serverUrl                    the URL of the Melnevo server.
	 * @param minimumRequiredServerVersion the lowest server version that supports the call.
	 * @param message                      the description of the unsupported call.
	 */
	public ApiNotSupportedException(URI serverUrl, MelnevoVersion minimumRequiredServerVersion, String message) {
		super(serverUrl, EMelnevoServerState.API_VERSION_MISMATCH, message, null);
		this.minimumRequiredServerVersion = Objects.requireNonNull(minimumRequiredServerVersion);
	}

	/** The lowest server version that supports the call, as {@code major.minor.patch}. */
	public String getMinimumRequiredServerVersion() {
		return minimumRequiredServerVersion.toString();
	}
}
