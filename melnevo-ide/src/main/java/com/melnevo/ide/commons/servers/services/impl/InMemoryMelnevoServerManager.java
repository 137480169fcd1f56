package com.melnevo.ide.commons.servers.services.impl;

import com.google.common.collect.ImmutableSet;
import com.melnevo.ide.commons.servers.MelnevoServerCredentials;
import com.melnevo.ide.commons.servers.services.IMelnevoServerManager;
import com.melnevo.ide.commons.util.net.UriUtils;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A dummy implementation of {@link IMelnevoServerManager} that doesn't persist any Melnevo servers, but instead
 * stores them in-memory.
 */
public class InMemoryMelnevoServerManager implements IMelnevoServerManager {

	private static final Logger LOGGER = LogManager.getLogger(InMemoryMelnevoServerManager.class);

	private final Map<URI, MelnevoServerCredentials> servers = new HashMap<>();

	@Override
	public synchronized ImmutableSet<URI> getAllServerUrls() {
		LOGGER.traceEntry();
		// The map keys are copied, so later stores or removals do not change the returned set.
		ImmutableSet<URI> allServerUrls = ImmutableSet.copyOf(servers.keySet());
		return LOGGER.traceExit(allServerUrls);
	}

	@Override
	public synchronized Optional<MelnevoServerCredentials> getCredentials(URI serverUrl) {
		LOGGER.traceEntry((String) null, serverUrl);
		// The trailing-slash variant is tried first. Because a store clears both variants, at most
		// one of them can match.
		Optional<MelnevoServerCredentials> credentials =
			urlVariants(serverUrl)
				.map(servers::get)
				.filter(Objects::nonNull)
				.findFirst();
		return LOGGER.traceExit(credentials);
	}

	@Override
	public synchronized boolean isServerEnabled(URI serverUrl) {
		LOGGER.traceEntry((String) null, serverUrl);
		// A server counts as enabled whenever credentials are stored under either variant; no
		// separate flag is kept.
		boolean isServerEnabled = urlVariants(serverUrl).anyMatch(servers::containsKey);
		return LOGGER.traceExit(isServerEnabled);
	}

	@Override
	public synchronized boolean storeCredentials(MelnevoServerCredentials serverCredentials) {
		LOGGER.traceEntry((String) null, serverCredentials);
		URI serverUrl = serverCredentials.getServerUrl();
		// Removing first keeps "…/x" and "…/x/" from both holding entries. The method returns
		// false whether or not an entry was replaced.
		removeCredentials(serverUrl);
		servers.put(serverUrl, serverCredentials);
		return LOGGER.traceExit(false);
	}

	@Override
	public synchronized boolean removeCredentials(URI serverUrl) {
		LOGGER.traceEntry((String) null, serverUrl);
		// Removing an absent key does nothing, so both variants can be removed unconditionally.
		urlVariants(serverUrl).forEach(servers::remove);
		return LOGGER.traceExit(false);
	}

	/** Returns the server URL with and without a trailing slash in its path. */
	private static Stream<URI> urlVariants(URI serverUrl) {
		return Stream.of(UriUtils.ensurePathHasTrailingSlash(serverUrl),
				UriUtils.ensurePathHasNoTrailingSlash(serverUrl));
	}

}
