package com.melnevo.ide.commons.servers;

/**
 * The state of the connection to a Melnevo server, as last observed by a request to it.
 */
public enum EMelnevoServerState {

	/** The server answered the last request successfully. */
	REACHABLE("Server is reachable"),

	/** The server is disabled for the current project. */
	DISABLED_FOR_PROJECT("Server is disabled for this project"),

	/** The server or the requested project is not configured correctly. */
	NOT_CONFIGURED("Server or project is not configured correctly"),

	/** The server rejected the credentials, e.g. a wrong username or access key. */
	NOT_AUTHENTICATED("Authentication failed; check username and access key"),

	/** The server could not be reached, e.g. an unknown host, a refused connection or a timeout. */
	UNREACHABLE("Server is unreachable"),

	/** The server's API version is not compatible with this client. */
	API_VERSION_MISMATCH("Server API version is not compatible with this client"),

	/** The server is reachable, but its license is invalid or expired. */
	LICENSE_INVALID("Server license is invalid or expired");

	private final String description;

	EMelnevoServerState(String description) {
		this.description = description;
	}

	/** A short, human-readable description of the state, without a trailing period. */
	public String getDescription() {
		return description;
	}
}
