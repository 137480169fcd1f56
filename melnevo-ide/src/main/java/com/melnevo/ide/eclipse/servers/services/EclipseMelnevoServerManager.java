/*
 * Keeps Melnevo server entries in Eclipse secure storage and answers lookups from them. Every
 * query re-reads all child nodes through readServers into a URL-keyed map, so nothing is cached
 * between calls. storeCredentials and removeCredentials first delete matching entries through
 * removeNodes and then flush. Lookups and removals accept a URL in either of its two slash forms.
 * All public methods synchronize on the manager, so on one instance a read never overlaps a store
 * or a removal.
 */
package com.melnevo.ide.eclipse.servers.services;

import com.google.common.collect.ImmutableSet;
import com.melnevo.ide.commons.servers.MelnevoServerCredentials;
import com.melnevo.ide.commons.servers.services.IMelnevoServerManager;
import com.melnevo.ide.commons.util.net.UriUtils;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.equinox.security.storage.StorageException;

/**
 * Keeps the Melnevo servers in Eclipse's secure storage, one node per server under
 * {@code com.melnevo.ide/melnevoServers} with the keys {@code url}, {@code username}, {@code password} (encrypted),
 * {@code enabled} and {@code trustAllCertificates} (the layout the plug-in has always used). Disabled servers are kept
 * but not handed out.
 */
public class EclipseMelnevoServerManager implements IMelnevoServerManager {

	private static final Logger LOGGER = LogManager.getLogger(EclipseMelnevoServerManager.class);

	private static final String SERVERS_NODE = "melnevoServers";

	private static final String URL = "url";

	private static final String USERNAME = "username";

	private static final String PASSWORD = "password";

	private static final String ENABLED = "enabled";

	private static final String TRUST_ALL_CERTIFICATES = "trustAllCertificates";

	/**
	 * Parent node with one child per stored server, each named by its URL-encoded URL.
	 */
	private final ISecurePreferences serversNode;

	/** Constructor using the default secure storage. */
	public EclipseMelnevoServerManager() {
		this(SecurePreferencesFactory.getDefault().node("com.melnevo.ide"));
	}

	/** Constructor using the given storage node. */
	public EclipseMelnevoServerManager(ISecurePreferences root) {
		// node creates the servers node under the given root if it does not exist yet.
		this.serversNode = Objects.requireNonNull(root).node(SERVERS_NODE);
	}

	@Override
	public synchronized ImmutableSet<URI> getAllServerUrls() {
		// Includes disabled servers, unlike getCredentials. URLs appear exactly as stored.
		return ImmutableSet.copyOf(readServers().keySet());
	}

	@Override
	public synchronized Optional<MelnevoServerCredentials> getCredentials(URI serverUrl) {
		Map<URI, StoredServer> servers = readServers();
		// Tries the trailing-slash form first, then the other, and the first enabled entry wins. A
		// disabled entry gives empty even when its credentials can be read.
		return urlVariants(serverUrl).map(servers::get).filter(Objects::nonNull).filter(server -> server.enabled)
				.map(server -> server.credentials).findFirst();
	}

	@Override
	public synchronized boolean isServerEnabled(URI serverUrl) {
		Map<URI, StoredServer> servers = readServers();
		// True if either slash form names an enabled entry.
		return urlVariants(serverUrl).map(servers::get).anyMatch(server -> server != null && server.enabled);
	}

	@Override
	public synchronized boolean storeCredentials(MelnevoServerCredentials credentials) {
		// Deleting both slash forms first keeps a single node per server, even when the new URL
		// differs from the stored one only in its trailing slash.
		removeNodes(credentials.getServerUrl());
		try {
			ISecurePreferences node = serversNode.node(encode(credentials.getServerUrl().toString()));
			node.put(URL, credentials.getServerUrl().toString(), false);
			node.put(USERNAME, credentials.getUsername(), false);
			// Only the password is encrypted. A missing access key is stored as an empty string,
			// which readServers turns back into null.
			node.put(PASSWORD, credentials.getAccessKey().orElse(""), true);
			// Storing always marks the server enabled, which also re-enables a server that was
			// disabled.
			node.putBoolean(ENABLED, true, false);
			node.putBoolean(TRUST_ALL_CERTIFICATES, credentials.isTrustAllCertificates(), false);
			// The changes, including the removals above, reach persistent storage only at flush.
			serversNode.flush();
			return true;
		} catch (StorageException | IOException e) {
			LOGGER.error("Could not store the Melnevo server {}", credentials.getServerUrl(), e);
			return false;
		}
	}

	@Override
	public synchronized boolean removeCredentials(URI serverUrl) {
		removeNodes(serverUrl);
		try {
			serversNode.flush();
			return true;
		} catch (IOException e) {
			LOGGER.error("Could not remove the Melnevo server {}", serverUrl, e);
			return false;
		}
	}

	/** Removes the nodes of all servers stored under either slash variant of the URL. */
	private void removeNodes(URI serverUrl) {
		for (String childName : serversNode.childrenNames()) {
			ISecurePreferences child = serversNode.node(childName);
			try {
				// An entry that cannot be read is logged and left in place, and the loop goes on
				// with the next child.
				URI storedUrl = new URI(child.get(URL, ""));
				if (urlVariants(serverUrl).anyMatch(storedUrl::equals)) {
					child.removeNode();
				}
			} catch (StorageException | URISyntaxException e) {
				LOGGER.catching(e);
			}
		}
	}

	/** Reads all stored servers by URL; unreadable entries are logged and skipped. */
	private Map<URI, StoredServer> readServers() {
		Map<URI, StoredServer> servers = new HashMap<>();
		for (String childName : serversNode.childrenNames()) {
			ISecurePreferences child = serversNode.node(childName);
			try {
				// A missing url key is read as an empty string rather than failing.
				URI url = new URI(child.get(URL, ""));
				String password = child.get(PASSWORD, "");
				// An empty stored password becomes a null access key.
				MelnevoServerCredentials credentials = new MelnevoServerCredentials(url, child.get(USERNAME, ""),
						password.isEmpty() ? null : password, null, child.getBoolean(TRUST_ALL_CERTIFICATES, false));
				// A missing enabled flag counts as enabled. If two nodes hold the same URL, the
				// later child overwrites the earlier one in the map.
				servers.put(url, new StoredServer(credentials, child.getBoolean(ENABLED, true)));
			} catch (StorageException | URISyntaxException e) {
				// The node name is decoded for the log so that it reads as the URL rather than in
				// percent-encoded form.
				LOGGER.warn("Skipping the unreadable Melnevo server entry {}", decode(childName), e);
			}
		}
		return servers;
	}

	private static Stream<URI> urlVariants(URI serverUrl) {
		// The two slash forms from UriUtils, in this order; lookups use the first match and
		// removals accept either.
		return Stream.of(UriUtils.ensurePathHasTrailingSlash(serverUrl),
				UriUtils.ensurePathHasNoTrailingSlash(serverUrl));
	}

	/** Node names must not contain '/', the path separator of preference nodes. */
	private static String encode(String name) {
		// URLEncoder also escapes other characters, so for example ':' becomes %3A and '/' becomes
		// %2F.
		return URLEncoder.encode(name, StandardCharsets.UTF_8);
	}

	private static String decode(String nodeName) {
		// Inverse of encode, used only for log output.
		return URLDecoder.decode(nodeName, StandardCharsets.UTF_8);
	}

	/** A stored server and whether it is enabled. */
	private record StoredServer(MelnevoServerCredentials credentials, boolean enabled) {
	}
}
