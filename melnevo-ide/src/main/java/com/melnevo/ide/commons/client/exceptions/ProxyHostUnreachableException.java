package com.melnevo.ide.commons.client.exceptions;

import java.net.URI;

/**
 * Thrown when the host of the configured proxy cannot be resolved.
 */
public class ProxyHostUnreachableException extends ProxyConnectionFailureExceptionBase {

	private static final long serialVersionUID = 1L;

	/** Creates the exception for the given server, proxy and I/O failure. */
	public ProxyHostUnreachableException(URI serverUrl, URI proxyUrl, Throwable cause) {
		super(serverUrl, proxyUrl, "Proxy unreachable: " + proxyUrl.getHost(), cause);
	}
}
