package com.melnevo.ide.commons.client;

import com.google.common.collect.ImmutableList;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.servers.AuthenticationInfo;

/**
 * Interface for classes that construct Melnevo clients
 */
@FunctionalInterface
public interface IServiceClientCreator {
    /**
     * @param melnevoUrl        the complete base melnevo url
     * @param authenticationInfo  the authentication info (certificate trust, basic auth)
     * @param melnevoServerUserAgents the user agents to be sent to melnevo.
     * @return the melnevo client
     */
    IIdeServiceClient create(String melnevoUrl, AuthenticationInfo authenticationInfo,
                             ImmutableList<String> melnevoServerUserAgents) throws NetworkExceptionBase;
}
