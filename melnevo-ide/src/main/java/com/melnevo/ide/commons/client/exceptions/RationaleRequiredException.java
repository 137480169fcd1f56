package com.melnevo.ide.commons.client.exceptions;

/**
 * Thrown when the Melnevo server refuses to flag a finding because the request lacks the rationale that the server
 * requires.
 */
public class RationaleRequiredException extends ApiExceptionBase {

	private static final long serialVersionUID = 1L;

	/** Creates the exception from the server's HTTP 400 answer. */
	public RationaleRequiredException(HttpException cause) {
		super("The Melnevo server requires a rationale for flagging findings", cause);
	}
}
