package com.melnevo.ide.commons.client.exceptions;

import com.melnevo.ide.commons.servers.EMelnevoServerState;

import java.net.URI;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Thrown when the Melnevo server answers a request with an HTTP status code that the request does not expect.
 */
public class HttpException extends NetworkExceptionBase {

	private static final long serialVersionUID = 1L;

	private final int statusCode;

	private final @Nullable String responseBody;

	/**
	 * Creates the exception for an unexpected response to the request to {@code requestUrl}.
	 *
	 * @param serverUrl    the URL of the Melnevo server.
	 * @param requestUrl   the URL that was requested.
	 * @param message      the HTTP reason phrase of the response.
	 * @param statusCode   the HTTP status code of the response.
	 * @param responseBody the body of the response as text, or null if it could not be read.
	 */
	public HttpException(URI serverUrl, URI requestUrl, String message, int statusCode,
			@Nullable String responseBody) {
		super(serverUrl, EMelnevoServerState.UNREACHABLE,
				String.format("Request to %s failed with HTTP %d %s", requestUrl, statusCode, message).strip(), null);
		this.statusCode = statusCode;
		this.responseBody = responseBody;
	}

	/**
	 * Creates the exception for a response with the given status code that puts the server into the given state,
	 * with a message derived from that state.
	 */
	protected HttpException(URI serverUrl, int statusCode, EMelnevoServerState serverState) {
		super(serverUrl, serverState,
				createMessageFromServerState(serverUrl, serverState) + " (HTTP " + statusCode + ")", null);
		this.statusCode = statusCode;
		this.responseBody = null;
	}

	/** The HTTP status code of the response. */
	public int getStatusCode() {
		return statusCode;
	}

	/** The body of the response as text, or null if it could not be read. */
	public @Nullable String getResponseBody() {
		return responseBody;
	}
}
