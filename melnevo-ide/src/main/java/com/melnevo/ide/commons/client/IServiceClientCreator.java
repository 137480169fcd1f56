package com.melnevo.ide.commons.client;

import com.google.common.collect.ImmutableList;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.servers.MelnevoConnectionDetails;

/** Functional Interface for IIdeServiceClient creation. */
@FunctionalInterface
public interface IServiceClientCreator {
    /**
     * Creates a new IIdeServiceClient based on the connectionDetails.
     *
     * @throws NetworkExceptionBase
     *             if the server version does not match the service client or the server
     *             is not reachable
     */
    IIdeServiceClient create(MelnevoConnectionDetails connectionDetails,
            ImmutableList<String> userAgents) throws NetworkExceptionBase;
}
