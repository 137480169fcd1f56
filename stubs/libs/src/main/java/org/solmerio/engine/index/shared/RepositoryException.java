// Stand-in for the maker's library class org.solmerio.engine.index.shared.RepositoryException (not served by any
// registry): only the members this project calls.
package org.solmerio.engine.index.shared;

/** Thrown when a version control repository cannot be read. */
public class RepositoryException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Creates an exception with a message. */
	public RepositoryException(String message) {
		super(message);
	}

	/** Creates an exception with a message and a cause. */
	public RepositoryException(String message, Throwable cause) {
		super(message, cause);
	}

	/** Creates an exception wrapping a cause. */
	public RepositoryException(Throwable cause) {
		super(cause);
	}
}
