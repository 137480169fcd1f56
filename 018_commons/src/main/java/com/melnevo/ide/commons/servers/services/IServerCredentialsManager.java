package com.melnevo.ide.commons.servers.services;

import com.melnevo.ide.commons.plugin.IPluginService;
import com.melnevo.ide.commons.servers.AuthenticationInfo;
import com.melnevo.ide.commons.servers.NamedServerDetails;

import java.net.URI;
import java.util.Optional;

/**
 * Provides the details and credentials of the Melnevo servers known to the plugin (the {@link NamedServerDetails}
 * generation of the server API).
 */
public interface IServerCredentialsManager extends IPluginService {

	/** Returns the details of the server with the given URL, if known. */
	Optional<NamedServerDetails> getServer(URI serverUrl);

	/** Returns the credentials for the server with the given URL, if known. */
	Optional<AuthenticationInfo> getAuthenticationInfo(URI serverUrl);
}
