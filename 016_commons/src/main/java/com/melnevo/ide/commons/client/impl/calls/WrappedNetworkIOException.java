package com.melnevo.ide.commons.client.impl.calls;

import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;

import java.io.IOException;

/**
 * An {@link IOException} wrapping a {@link NetworkExceptionBase}.
 */
public final class WrappedNetworkIOException extends IOException {

	private static final long serialVersionUID = 1L;

	/** Wraps the given network exception in an IOException. */
	public WrappedNetworkIOException(NetworkExceptionBase networkException) {
		super(networkException);
	}

	/**
	 * Returns the original network exception.
	 */
	public NetworkExceptionBase unwrap() {
		// The cast holds because the only constructor sets the cause to a NetworkExceptionBase,
		// and a cause set there cannot be replaced later.
		return (NetworkExceptionBase) getCause();
	}

}
