package com.melnevo.ide.commons.client.exceptions;

import java.net.URI;

/**
 * Thrown when no connection can be made to the port of the configured proxy.
 */
public class ProxyPortUnreachableException extends ProxyConnectionFailureExceptionBase {

	private static final long serialVersionUID = 1L;

	/** Creates the exception for the given server, proxy and I/O failure. */
	public ProxyPortUnreachableException(URI serverUrl, URI proxyUrl, Throwable cause) {
		super(serverUrl, proxyUrl, "Proxy port unreachable: " + hostAndPort(proxyUrl), cause);
	}
}
