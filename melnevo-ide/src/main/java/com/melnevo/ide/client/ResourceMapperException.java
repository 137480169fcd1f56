package com.melnevo.ide.client;

/** Thrown when a resource cannot be mapped to its path on the Melnevo server. */
public class ResourceMapperException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public ResourceMapperException(String message) {
		super(message);
	}

	/** Constructor. */
	public ResourceMapperException(String message, Throwable cause) {
		super(message, cause);
	}
}
