package com.melnevo.ide.commons.servers.services;

import com.melnevo.ide.commons.plugin.IPluginService;
import com.melnevo.ide.commons.servers.ProxyCredentials;

import java.net.URI;
import java.util.Optional;

/**
 * Provides the proxy to use for connecting to a Melnevo server.
 */
public interface IProxyCredentialsService extends IPluginService {

	/** Returns the proxy to connect to the server with the given URL through, or empty to connect directly. */
	Optional<ProxyCredentials> getCredentials(URI serverUrl);
}
