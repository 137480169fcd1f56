package com.melnevo.ide.commons.client.exceptions;

/**
 * Thrown when the Melnevo server does not know the requested SAP system (HTTP 404 on the ABAP synchronization
 * endpoint).
 */
public class SAPSystemNotFoundException extends ApiExceptionBase {

	private static final long serialVersionUID = 1L;

	/** Creates the exception for the given SAP system ID. */
	public SAPSystemNotFoundException(String sapSystemId) {
		super("SAP system '" + sapSystemId + "' not found");
	}
}
