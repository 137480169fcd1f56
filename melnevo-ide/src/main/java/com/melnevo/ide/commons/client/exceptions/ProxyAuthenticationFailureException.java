package com.melnevo.ide.commons.client.exceptions;

import java.net.URI;

/**
 * Thrown when the configured proxy rejects the configured proxy credentials.
 */
public class ProxyAuthenticationFailureException extends ProxyConnectionFailureExceptionBase {

	private static final long serialVersionUID = 1L;

	/** Creates the exception for the given server, proxy and I/O failure. */
	public ProxyAuthenticationFailureException(URI serverUrl, URI proxyUrl, Throwable cause) {
		super(serverUrl, proxyUrl, "Failed to authenticate with configured proxy " + hostAndPort(proxyUrl), cause);
	}
}
