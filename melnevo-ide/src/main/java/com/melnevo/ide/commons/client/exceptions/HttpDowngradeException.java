package com.melnevo.ide.commons.client.exceptions;

import com.melnevo.ide.commons.servers.EMelnevoServerState;

import java.net.URI;
import java.util.Objects;

/**
 * Thrown when a request to an HTTPS server is redirected to a plain HTTP URL, which would send the credentials over
 * an unencrypted connection.
 */
public class HttpDowngradeException extends NetworkExceptionBase {

	private static final long serialVersionUID = 1L;

	private final URI insecureServerUrl;

	/**
	 * Creates the exception.
	 *
	 * @param secureServerUrl   the HTTPS URL of the Melnevo server.
	 * @param insecureServerUrl the HTTP URL that the request was redirected to.
	 */
	public HttpDowngradeException(URI secureServerUrl, URI insecureServerUrl) {
		super(secureServerUrl, EMelnevoServerState.UNREACHABLE,
				"Cannot connect to Melnevo server " + secureServerUrl + ", as a redirect to " + insecureServerUrl
						+ " would send credentials over an unencrypted connection",
				null);
		this.insecureServerUrl = Objects.requireNonNull(insecureServerUrl);
	}

	/** The HTTPS URL of the Melnevo server. */
	public URI getSecureServerUrl() {
		return getServerUrl();
	}

	/** The HTTP URL that the request was redirected to. */
	public URI getInsecureServerUrl() {
		return insecureServerUrl;
	}
}
