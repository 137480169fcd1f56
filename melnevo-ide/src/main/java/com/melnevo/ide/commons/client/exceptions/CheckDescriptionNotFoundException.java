package com.melnevo.ide.commons.client.exceptions;

/**
 * To be thrown by the client when the server responds with no particular check description. This is consistent
 * with the HTTP status codes: the endpoint responds with 404 if the resource is not found.
 */
public class CheckDescriptionNotFoundException extends ApiExceptionBase {

	private static final long serialVersionUID = 1L;

	public CheckDescriptionNotFoundException(String findingTypeId) {
		super(findingTypeId);
	}

	/**
	 * The finding type id is stored as the exception message, so this returns exactly what the
	 * constructor received.
	 */
	public String getFindingTypeId() {
		return getMessage();
	}
}
