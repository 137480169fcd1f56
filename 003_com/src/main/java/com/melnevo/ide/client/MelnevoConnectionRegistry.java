package com.melnevo.ide.client;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.melnevo.ide.MelnevoIDEActivator;

import jakarta.xml.bind.annotation.XmlElement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.solmerio.engine.service.shared.XmlSerializationUtils;
import org.solmerio.ide.commons.ui.logging.LoggingUtils;
import org.solmerio.lib.commons.net.UrlUtils;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.equinox.security.storage.StorageException;

/**
 * A registry of {@link NamedServerDetails}, a.k.a. Melnevo servers.
 */
public class MelnevoConnectionRegistry {

	/** Field name of the URL configuration for the servers */
	private static final String URL = "url";
	/** Field name of the user name configuration for the servers */
	private static final String USERNAME = "username";
	/** Field name of the password configuration for the servers */
	private static final String PASSWORD = "password";
	/** Field name of the enabled configuration for the servers */
	private static final String ENABLED = "enabled";
	/** Field name of the trust all certificates configuration for the servers */
	private static final String TRUST_ALL_CERTIFICATES = "trustAllCertificates";
	/** Preference key for a deprecated version of persisting the servers as XML */
	@Deprecated
	private static final String CONNECTIONS_PREFERENCES_KEY = "melnevoConnections";
	/** Preference key for persisting the servers */
	private static final String SERVERS_PREFERENCES_KEY = "melnevoServers";

	/** The preferences node this list of connections is stored in. */
	private final ISecurePreferences preferences = SecurePreferencesFactory.getDefault()
			.node("com.melnevo.ide");

	/** Singleton instance */
	private static MelnevoConnectionRegistry instance;

	/** The internal list of server details as deserialized from the preferences */
	private Map<String, NamedServerDetails> melnevoConnections = restoreServers(preferences);

	/**
	 * Servers marked for deletion whose preference nodes are removed the next time {@link #persistServers()} is
	 * called.
	 */
	private List<String> serversMarkedForDeletion = new ArrayList<>();

	/** Returns the singleton instance used to store the Melnevo servers. */
	public static synchronized MelnevoConnectionRegistry getInstance() {
		if (instance == null) {
			instance = new MelnevoConnectionRegistry();
		}
		return instance;
	}

	/** The constructor. */
	private MelnevoConnectionRegistry() {
		// Nothing here.
	}

	/**
	 * Deserializes the {@link NamedServerDetails} from {@link ISecurePreferences}, migrating servers stored under
	 * the deprecated key first.
	 */
	private static Map<String, NamedServerDetails> restoreServers(ISecurePreferences preferences) {
		try {
			// Migration from the deprecated key: the old entry is removed and flushed once the servers
			// are written, so later restores never find it and the migration runs only once.
			String serversXml = preferences.get(CONNECTIONS_PREFERENCES_KEY, null);
			if (serversXml != null) {
				Map<String, NamedServerDetails> servers = Collections.emptyMap();
				try {
					servers = deserializeServerPreferences(serversXml);
				} catch (IOException e) {
					// An unreadable old entry has nothing to migrate and must not block later restores.
					LoggingUtils.error(MelnevoIDEActivator.getDefault(), e);
				}
				// Writes the migrated servers into one node per server. The deletion list is empty
				// because nothing is marked yet.
				doPersistServers(preferences, servers, Collections.emptyList());
				preferences.remove(CONNECTIONS_PREFERENCES_KEY);
				preferences.flush();
			}

			// Servers are always read back from the node tree, so migrated and existing servers go
			// through the same path.
			Map<String, NamedServerDetails> servers = doRetrieveServers(preferences);
			// Enabled servers get a status entry and an asynchronous connection check; disabled
			// ones are marked DISABLED.
			MelnevoServerStatus.getInstance().initializeStatus(servers.values());
			return servers;
		} catch (StorageException | IOException e) {
			LoggingUtils.error(MelnevoIDEActivator.getDefault(), e);
		}
		// On a storage or IO error the registry starts with an empty map and the error is only
		// logged.
		return new HashMap<>();
	}

	/**
	 * Retrieves the server details from the preferences.
	 */
	private static Map<String, NamedServerDetails> doRetrieveServers(ISecurePreferences preferencesRoot)
			throws StorageException {
		Map<String, NamedServerDetails> servers = new HashMap<>();
		ISecurePreferences serversPreferences = preferencesRoot.node(SERVERS_PREFERENCES_KEY);
		// Child node names are the escaped server names. Escaping keeps characters such as '/',
		// the preferences path separator, out of node names.
		for (String escapedServerName : serversPreferences.childrenNames()) {
			ISecurePreferences childServerNode = serversPreferences.node(escapedServerName);
			String unescapedServerName = unescapePreferenceNode(escapedServerName);

			// Missing values fall back to empty strings. Missing flags default to enabled and to
			// not trusting all certificates.
			String url = childServerNode.get(URL, "");
			String username = childServerNode.get(USERNAME, "");
			String password = childServerNode.get(PASSWORD, "");
			boolean enabled = childServerNode.getBoolean(ENABLED, true);
			boolean trustAllCertificates = childServerNode.getBoolean(TRUST_ALL_CERTIFICATES, false);
			servers.put(unescapedServerName,
					new NamedServerDetails(unescapedServerName, url, username, password, enabled, trustAllCertificates));
		}
		return servers;
	}

	/**
	 * Escape a String to work with secure preference nodes
	 */
	@VisibleForTesting
	static String escapePreferenceNode(String serverName) {
		return UrlUtils.encodeQueryParameter(serverName);
	}

	/**
	 * Unescape a String from a secure preference nodes
	 */
	@VisibleForTesting
	static String unescapePreferenceNode(String escapedServerName) {
		return UrlUtils.decodeFromUtf8(escapedServerName);
	}

	/**
	 * Stores the servers in the preferences and removes the nodes of the servers marked for deletion.
	 */
	private static void doPersistServers(
			ISecurePreferences preferencesRoot,
			Map<String, NamedServerDetails> servers,
			List<String> serversMarkedForDeletion) throws StorageException {
		ISecurePreferences serversPreferencesRoot = preferencesRoot.node(SERVERS_PREFERENCES_KEY);
		// Every server in the map is written again, not only changed ones.
		for (String serverName : servers.keySet()) {
			ISecurePreferences childServerNode = serversPreferencesRoot.node(escapePreferenceNode(serverName));
			NamedServerDetails serverDetail = servers.get(serverName);
			childServerNode.put(URL, serverDetail.getUrl(), false);
			childServerNode.putBoolean(ENABLED, serverDetail.isEnabled(), false);
			childServerNode.putBoolean(TRUST_ALL_CERTIFICATES, serverDetail.isTrustAllCertificates(), false);
			childServerNode.put(USERNAME, serverDetail.getUsername(), false);
			// The password is the only value stored with the encrypt flag set.
			childServerNode.put(PASSWORD, serverDetail.getPassword(), true);
		}
		serversMarkedForDeletion.forEach(
				serverName -> serversPreferencesRoot.node(escapePreferenceNode(serverName)).removeNode()
		);
	}

	/** Deserializes any previous server configuration based on their format version. */
	@VisibleForTesting
	static Map<String, NamedServerDetails> deserializeServerPreferences(String xml) throws IOException {
		// The format is detected by substring. The oldest format names the details class as an
		// element, and the format without ServerNameKey elements uses plain string keys. The
		// class-name check must come first.
		if (xml.contains("com.melnevo.ide.client.NamedServerDetails")) {
			return deserializePre74xServerPreferences(xml);
		} else if (!xml.contains("<ServerNameKey>")) {
			return deserializePre77xServerPreferences(xml);
		}

		JavaType detailedType = TypeFactory.defaultInstance()
				.constructMapLikeType(Map.class, ServerNameKey.class, NamedServerDetails.class);
		Map<ServerNameKey, NamedServerDetails> deserializedMap =
				XmlSerializationUtils.deserializeFromXML(xml, detailedType);
		return ServerNameKey.withStringKeys(deserializedMap);
	}

	/** Handle the case of deserializing as a collection of entries. */
	private static Map<String, NamedServerDetails> deserializePre74xServerPreferences(String xml) throws IOException {
		JavaType detailedTypeLegacyFormat = TypeFactory.defaultInstance()
				.constructCollectionLikeType(List.class, MelnevoConnectionRegistry.Entry.class);
		List<MelnevoConnectionRegistry.Entry> deserializedFromLegacyFormat =
				XmlSerializationUtils.deserializeFromXML(xml, detailedTypeLegacyFormat);

		// Collectors.toMap throws IllegalStateException if two entries share the same name.
		return deserializedFromLegacyFormat.stream().collect(Collectors
				.toMap(e -> e.string, e -> e.namedServerDetails));
	}

	/** Deserializes a previous server configuration stored as a map with plain string keys. */
	private static Map<String, NamedServerDetails> deserializePre77xServerPreferences(String xml) throws IOException {
		JavaType detailedType = TypeFactory.defaultInstance()
				.constructMapLikeType(Map.class, String.class, NamedServerDetails.class);
		return XmlSerializationUtils.deserializeFromXML(xml, detailedType);
	}

	/** XML builder target type. */
	private static class Entry {
		/** The key. */
		private String string;

		/** The value. */
		@XmlElement(name = "com.melnevo.ide.client.NamedServerDetails")
		private NamedServerDetails namedServerDetails;
	}

	/** Returns an immutable copy of the Melnevo servers. */
	public ImmutableList<NamedServerDetails> getServers() {
		return ImmutableList.copyOf(melnevoConnections.values());
	}

	/** Returns an immutable copy of the servers mapped by their name. */
	public ImmutableMap<String, NamedServerDetails> getAllServers() {
		return ImmutableMap.copyOf(melnevoConnections);
	}

	/** Returns the server names. */
	public Collection<String> getServerNames() {
		// This is the map's live key view, not a copy, so it reflects later additions and
		// removals.
		return melnevoConnections.keySet();
	}

	/** Returns the server names of all enabled servers. */
	public Collection<String> getEnabledServerNames() {
		// Builds a new list, ordered by the map's iteration order.
		Collection<String> enabledServers = new ArrayList<>();
		for (String key : melnevoConnections.keySet()) {
			NamedServerDetails connection = melnevoConnections.get(key);
			if (connection.isEnabled()) {
				enabledServers.add(key);
			}
		}
		return enabledServers;
	}

	/** Checks whether a server for the given (unique) symbolic name is contained in the connection registry. */
	public boolean containsServer(String symbolicName) {
		return melnevoConnections.containsKey(symbolicName);
	}

	/** Returns whether Melnevo servers are configured. */
	public boolean hasServers() {
		return !melnevoConnections.isEmpty();
	}

	/** Returns the server associated to the given (unique) symbolic name. */
	public NamedServerDetails getServer(String symbolicName) {
		return melnevoConnections.get(symbolicName);
	}

	/**
	 * Adds a new Melnevo server to the registry and persists it in Eclipse's security storage.
	 *
	 * @param symbolicName The server's symbolic name
	 */
	public void putServer(String symbolicName, NamedServerDetails details) {
		putServerTemporarily(symbolicName, details);
		// Persists the whole registry, including any pending deletions.
		persistServers();
	}

	/** Adds a new Melnevo server to the registry but does not persist it. */
	public void putServerTemporarily(String symbolicName,
									 NamedServerDetails details) {
		// An existing entry with the same name is replaced, and its status is initialized again.
		melnevoConnections.put(symbolicName, details);
		serversMarkedForDeletion.remove(symbolicName);

		MelnevoServerStatus.getInstance().initializeStatus(details);
	}

	/**
	 * Deletes a Melnevo server from the registry and persists the change.
	 *
	 * @param symbolicName The server's name
	 */
	public void removeServer(String symbolicName) {
		removeServerTemporarily(symbolicName);
		persistServers();
	}

	/** Deletes a Melnevo server from the registry but does not persist the change. */
	public void removeServerTemporarily(String symbolicName) {
		// Unknown names return early, so nothing is marked for deletion and no status event fires.
		if (melnevoConnections.remove(symbolicName) == null) {
			return;
		}

		MelnevoServerStatus.getInstance().removeStatus(symbolicName);
		serversMarkedForDeletion.add(symbolicName);
	}

	/** Deletes all Melnevo servers but does not persist them. */
	public void removeAllServersTemporarily() {
		// Marks are collected first and the map is cleared after the loop. Clearing inside the
		// loop would throw ConcurrentModificationException.
		for (String symbolicName : melnevoConnections.keySet()) {
			MelnevoServerStatus.getInstance().removeStatus(symbolicName);
			serversMarkedForDeletion.add(symbolicName);
		}

		melnevoConnections.clear();
	}

	/** Discards all changes and restores the registry from disk. */
	public void restoreServers() {
		// Reloads from the preferences and re-initializes every status, which schedules new
		// connection checks.
		melnevoConnections = restoreServers(preferences);
		serversMarkedForDeletion.clear();
	}

	/** Commits the current registry state to disk. */
	public void persistServers() {
		try {
			doPersistServers(preferences, melnevoConnections, serversMarkedForDeletion);
			// The marks are cleared only after the nodes were written without a StorageException.
			// On failure they stay for the next call.
			serversMarkedForDeletion.clear();
			preferences.flush();
		} catch (StorageException | IOException e) {
			LoggingUtils.error(MelnevoIDEActivator.getDefault(), e);
		}
	}

	/** Serializes the servers to XML. */
	@VisibleForTesting
	static String serializeServers(Map<String, NamedServerDetails> servers) {
		return XmlSerializationUtils.serializeToXML(ServerNameKey.withServerNameKeys(servers));
	}
}
