/*
 * Turns the HTTP status code of a failed ServiceCallException into an EMelnevoServerState; 401 and
 * 403 both mean not authenticated.
 */
package com.melnevo.ide.commons.client.services;

import com.melnevo.ide.commons.servers.EMelnevoServerState;

import java.net.HttpURLConnection;

import org.solmerio.engine.service.shared.client.ServiceCallException;

public class MelnevoConnectorUtils {

	/** Maps the HTTP status code of the given exception to a server state. */
	public static EMelnevoServerState deduceServerStateFromException(ServiceCallException e) {
		switch (e.getStatusCode()) {
		case HttpURLConnection.HTTP_UNAUTHORIZED:
		case HttpURLConnection.HTTP_FORBIDDEN:
			return EMelnevoServerState.NOT_AUTHENTICATED;
		case HttpURLConnection.HTTP_INTERNAL_ERROR:
			return EMelnevoServerState.NOT_CONFIGURED;
		case 597:
			return EMelnevoServerState.LICENSE_INVALID;
		// Any other status code falls through to UNREACHABLE.
		default:
			return EMelnevoServerState.UNREACHABLE;
		}
	}
}
