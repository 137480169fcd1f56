package com.melnevo.ide.commons.client.impl;

import com.melnevo.ide.commons.servers.MelnevoServerCredentials;

/**
 * A class implementing this interface can provide an authorization header value for an HTTP request based on a set of
 * server credentials.
 */
@FunctionalInterface
public interface IAuthorizationProvider {

	/**
	 * Returns the value of the {@code Authorization} header to use for requests to a Melnevo instance.
	 */
	String provideAuthorizationHeader(MelnevoServerCredentials credentials);

}
