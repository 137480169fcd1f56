/*
 * Declares a factory that turns a server base URL, authentication info and user-agent strings into
 * an IIdeServiceClient; creation may fail with ServiceCallException.
 */
package com.melnevo.ide.commons.client;

import com.google.common.collect.ImmutableList;
import com.melnevo.ide.commons.servers.AuthenticationInfo;

import org.solmerio.engine.service.shared.client.ServiceCallException;

/**
 * Creates service clients for a given endpoint.
 */
@FunctionalInterface
public interface IServiceClientCreator {
	IIdeServiceClient create(String baseUrl, AuthenticationInfo authenticationInfo, ImmutableList<String> userAgents)
			throws ServiceCallException;
}
