package com.melnevo.ide.commons.client.exceptions;

import com.melnevo.ide.commons.servers.EMelnevoServerState;

import java.net.URI;
import java.util.Objects;

/**
 * Base class of the exceptions for requests to a Melnevo server that failed because the configured proxy could not
 * be used.
 */
public abstract class ProxyConnectionFailureExceptionBase extends NetworkExceptionBase {

	private static final long serialVersionUID = 1L;

	private final URI proxyUrl;

	/**
	 * Creates the exception.
	 *
	 * @param serverUrl the URL of the Melnevo server.
	 * @param proxyUrl  the URL of the proxy.
	 * @param message   the description of the failure.
	 * @param cause     the I/O failure.
	 */
	protected ProxyConnectionFailureExceptionBase(URI serverUrl, URI proxyUrl, String message, Throwable cause) {
		super(serverUrl, EMelnevoServerState.UNREACHABLE, message, cause);
		this.proxyUrl = Objects.requireNonNull(proxyUrl);
	}

	/** The URL of the proxy. */
	public URI getProxyUrl() {
		return proxyUrl;
	}

	/** Returns {@code host[:port]} of the given proxy URL, leaving out any credentials it contains. */
	protected static String hostAndPort(URI proxyUrl) {
		if (proxyUrl.getPort() == -1) {
			return proxyUrl.getHost();
		}
		return proxyUrl.getHost() + ":" + proxyUrl.getPort();
	}
}
