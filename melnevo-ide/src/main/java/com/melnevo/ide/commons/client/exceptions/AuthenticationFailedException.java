package com.melnevo.ide.commons.client.exceptions;

import com.melnevo.ide.commons.servers.EMelnevoServerState;

import java.net.URI;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;

/** Thrown when the client could not authenticate at the Melnevo server */
public class AuthenticationFailedException extends HttpException {

	private static final long serialVersionUID = 1L;
	private final @Nullable String wwwAuthenticateHeader;

	public AuthenticationFailedException(URI serverUrl, int responseCode,
										 @Nullable String wwwAuthenticateHeader) {
		super(serverUrl, responseCode, EMelnevoServerState.NOT_AUTHENTICATED);
		this.wwwAuthenticateHeader = wwwAuthenticateHeader;
	}

	/** Returns the literal value of the {@code WWW-Authenticate} header, if present. */
	public Optional<String> getWwwAuthenticateHeader() {
		return Optional.ofNullable(wwwAuthenticateHeader);
	}
}
