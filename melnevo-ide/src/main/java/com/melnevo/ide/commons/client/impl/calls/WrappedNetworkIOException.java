package com.melnevo.ide.commons.client.impl.calls;

import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;

import java.net.ProtocolException;

/**
 * Wrapper for {@link java.io.IOException}s that occur during HTTP calls which want to
 * communicate network problems with the Melnevo server that should be handled
 * differently.
 */
@SuppressWarnings("javadoc")
public final class WrappedNetworkIOException extends ProtocolException {

	private static final long serialVersionUID = 1L;

	/**
	 * Extends ProtocolException, an IOException, so it can pass through OkHttp; the message is
	 * copied from the wrapped exception.
	 */
	public WrappedNetworkIOException(NetworkExceptionBase cause) {
		super(cause.getMessage());
		initCause(cause);
	}

	public NetworkExceptionBase unwrap() {
		// The cause is set once in the constructor and only to a NetworkExceptionBase, so this
		// cast always succeeds.
		return (NetworkExceptionBase) getCause();
	}

}
