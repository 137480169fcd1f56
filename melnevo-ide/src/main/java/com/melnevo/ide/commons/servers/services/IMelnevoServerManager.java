package com.melnevo.ide.commons.servers.services;

import com.google.common.collect.ImmutableSet;
import com.melnevo.ide.commons.plugin.IPluginService;
import com.melnevo.ide.commons.servers.MelnevoServerCredentials;

import java.net.URI;
import java.util.Optional;

/**
 * Manages the Melnevo servers known to the plugin and their credentials.
 */
public interface IMelnevoServerManager extends IPluginService {

	/** Returns the URLs of all servers with stored credentials. */
	ImmutableSet<URI> getAllServerUrls();

	/** Returns the credentials for the server with the given URL, if any. */
	Optional<MelnevoServerCredentials> getCredentials(URI serverUrl);

	/** Whether requests may be sent to the server with the given URL. */
	boolean isServerEnabled(URI serverUrl);

	/**
	 * Stores the given credentials, replacing any credentials stored for the same server.
	 *
	 * @return whether the credentials were persisted beyond the lifetime of this manager.
	 */
	boolean storeCredentials(MelnevoServerCredentials serverCredentials);

	/**
	 * Removes the credentials stored for the server with the given URL.
	 *
	 * @return whether the removal was persisted beyond the lifetime of this manager.
	 */
	boolean removeCredentials(URI serverUrl);
}
