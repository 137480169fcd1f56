package com.melnevo.ide.commons.client;

import com.google.common.collect.ImmutableList;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.servers.AuthenticationInfo;

import java.net.URI;

@FunctionalInterface
public interface IServiceClientCreator {

	/**
	 * Creates a concrete {@linkplain IIdeServiceClient} suitable for the Melnevo version used at the provided {@link URI}
	 * and the provided {@link AuthenticationInfo}.
	 *
	 * @param melnevoServer      URI of the Melnevo server to create the client for.
	 * @param authenticationInfo   {@link AuthenticationInfo} to use for authentication.
	 * @param userAgent            to use for communication with the Melnevo instance.
	 * @throws NetworkExceptionBase if the version of the Melnevo instance could not be retrieved.
	 */
	IIdeServiceClient create(
			URI melnevoServer,
			AuthenticationInfo authenticationInfo,
			ImmutableList<String> userAgent
	) throws NetworkExceptionBase;

}
