// Stand-in for the maker's library class org.solmerio.engine.service.shared.client.ServiceCallException (not served
// by any registry): only the members this project calls.
package org.solmerio.engine.service.shared.client;

/** Thrown when a service call fails: no connection, an HTTP error status or an unreadable answer. */
public class ServiceCallException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Status code used when no HTTP status was received. */
	public static final int NO_STATUS_CODE = -1;

	/** The HTTP status code, or {@link #NO_STATUS_CODE}. */
	private final int statusCode;

	/** Creates an exception without HTTP status. */
	public ServiceCallException(String message) {
		this(message, null);
	}

	/** Creates an exception without HTTP status. */
	public ServiceCallException(String message, Throwable cause) {
		this(NO_STATUS_CODE, message, cause);
	}

	/** Creates an exception for an HTTP error status. */
	public ServiceCallException(int statusCode, String message) {
		this(statusCode, message, null);
	}

	private ServiceCallException(int statusCode, String message, Throwable cause) {
		super(message, cause);
		this.statusCode = statusCode;
	}

	/** Returns the HTTP status code, or {@link #NO_STATUS_CODE} if none was received. */
	public int getStatusCode() {
		return statusCode;
	}
}
