// Stand-in for the maker's library class org.solmerio.engine.core.core.SolmeRioException (not served by any
// registry): only the members this project calls.
package org.solmerio.engine.core.core;

/** Base class of the library's checked exceptions. */
public class SolmeRioException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Creates an exception with a message. */
	public SolmeRioException(String message) {
		super(message);
	}

	/** Creates an exception with a message and a cause. */
	public SolmeRioException(String message, Throwable cause) {
		super(message, cause);
	}

	/** Creates an exception wrapping a cause. */
	public SolmeRioException(Throwable cause) {
		super(cause);
	}
}
