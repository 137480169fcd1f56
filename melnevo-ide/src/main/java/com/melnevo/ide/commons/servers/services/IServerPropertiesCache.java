package com.melnevo.ide.commons.servers.services;

import com.melnevo.ide.commons.plugin.IPluginService;

import java.net.URI;
import java.util.Optional;

/**
 * Caches properties of Melnevo servers that rarely change, such as the pre-commit upload limits.
 */
public interface IServerPropertiesCache extends IPluginService {

	/** Returns the cached maximum number of files per pre-commit upload of the given server, if known. */
	Optional<Integer> getMaxPreCommitFileCount(URI serverUrl);

	/** Caches the maximum number of files per pre-commit upload of the given server. */
	void setMaxPreCommitFileCount(URI serverUrl, int maxPreCommitFileCount);

	/** Returns the cached maximum size in bytes of a file in a pre-commit upload of the given server, if known. */
	Optional<Integer> getMaxPreCommitFileSize(URI serverUrl);

	/** Caches the maximum size in bytes of a file in a pre-commit upload of the given server. */
	void setMaxPreCommitFileSize(URI serverUrl, int maxPreCommitFileSize);
}
