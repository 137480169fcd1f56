/*
 * Keeps every server's credentials in one password-safe entry as a single whitespace-separated
 * string, with each entry converted by CredentialsUrlUtils. Lookups parse that string into a fresh
 * list and match server URLs while ignoring a trailing slash. Changes read the whole list, edit
 * it, then write the whole string back. The string is read from the safe once and kept in a cache
 * shared by reads and writes. The cache also lets a write be skipped when the new string equals
 * the last one seen.
 */
package com.melnevo.ide.intellij.servers.services;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.CharMatcher;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.intellij.credentialStore.CredentialAttributes;
import com.intellij.credentialStore.CredentialAttributesKt;
import com.intellij.ide.passwordSafe.PasswordSafe;
import com.melnevo.ide.commons.servers.CredentialsUrlUtils;
import com.melnevo.ide.commons.servers.MelnevoServerCredentials;
import com.melnevo.ide.commons.servers.services.IMelnevoServerManager;
import com.melnevo.ide.commons.util.net.UriUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.MonotonicNonNull;

/**
 * The {@link IMelnevoServerManager} that stores server credentials in
 * IntelliJ's {@link PasswordSafe}.
 */
public class IntellijMelnevoServerManager implements IMelnevoServerManager {

	private static final Logger LOGGER = LogManager.getLogger(IntellijMelnevoServerManager.class);

	/** The key for IntelliJ's {@link PasswordSafe}. */
	@VisibleForTesting
	static final CredentialAttributes CREDENTIALS_STRING_KEY = new CredentialAttributes(
			CredentialAttributesKt.generateServiceName("Melnevo", "Servers"), "Servers");

	private final PasswordSafe passwordSafe;

	/**
	 * Null until the first read and never null again afterwards. It holds the last string read
	 * from or written to the safe, and a missing entry is stored here as an empty string.
	 */
	@MonotonicNonNull
	private String cachedCredentialsString = null;

	public IntellijMelnevoServerManager() {
		this(PasswordSafe.getInstance());
	}

	@VisibleForTesting
	IntellijMelnevoServerManager(PasswordSafe passwordSafe) {
		this.passwordSafe = passwordSafe;
	}

	@Override
	public ImmutableSet<URI> getAllServerUrls() {
		LOGGER.traceEntry();
		ImmutableSet<URI> allServerUrls = readCredentials().stream().map(MelnevoServerCredentials::getServerUrl)
				.collect(ImmutableSet.toImmutableSet());
		return LOGGER.traceExit(allServerUrls);
	}

	@Override
	public Optional<MelnevoServerCredentials> getCredentials(URI serverUrl) {
		LOGGER.traceEntry(null, serverUrl);
		Optional<MelnevoServerCredentials> storedCredentials = readCredentials().stream()
				.filter(credentials -> UriUtils.equalsIgnoringTrailingSlash(credentials.getServerUrl(), serverUrl))
				.findFirst();

		return LOGGER.traceExit(storedCredentials);
	}

	public boolean isServerEnabled(URI serverUrl) {
		LOGGER.traceEntry(null, serverUrl);
		boolean isServerEnabled = getCredentials(serverUrl).isPresent();
		return LOGGER.traceExit(isServerEnabled);
	}

	@Override
	public synchronized boolean storeCredentials(MelnevoServerCredentials credentialsToStore) {
		LOGGER.traceEntry(null, credentialsToStore);
		// Each call parses into a new ArrayList, so editing it leaves the cache untouched. Any
		// entry for the same URL is removed before the new one is added, so storing twice leaves
		// one entry.
		Collection<MelnevoServerCredentials> storedCredentials = readCredentials();
		storedCredentials.removeIf(credentials -> UriUtils.equalsIgnoringTrailingSlash(credentials.getServerUrl(),
				credentialsToStore.getServerUrl()));
		storedCredentials.add(credentialsToStore);
		writeCredentials(storedCredentials);
		// The result is false when the safe holds data only in memory.
		return LOGGER.traceExit(!passwordSafe.isMemoryOnly());
	}

	@Override
	public synchronized boolean removeCredentials(URI serverUrl) {
		LOGGER.traceEntry(null, serverUrl);
		Collection<MelnevoServerCredentials> storedCredentials = readCredentials();
		storedCredentials
				.removeIf(credentials -> UriUtils.equalsIgnoringTrailingSlash(credentials.getServerUrl(), serverUrl));
		// Removing an unknown URL usually rebuilds the cached string unchanged, and then the write
		// is skipped.
		writeCredentials(storedCredentials);
		return LOGGER.traceExit(!passwordSafe.isMemoryOnly());
	}

	private Collection<MelnevoServerCredentials> readCredentials() {
		String credentialsString = readCredentialsString();
		return parseCredentialsString(credentialsString);
	}

	private void writeCredentials(Collection<MelnevoServerCredentials> credentials) {
		String credentialsString = assembleCredentialsString(credentials);
		writeCredentialsString(credentialsString);
	}

	private static String assembleCredentialsString(Collection<MelnevoServerCredentials> credentials) {
		// An empty collection joins to an empty string, which equals the cached value for a
		// missing entry, so no write happens.
		return credentials.stream().map(CredentialsUrlUtils::serialize).collect(Collectors.joining(" "));
	}

	private static ArrayList<MelnevoServerCredentials> parseCredentialsString(String credentialsString) {
		// omitEmptyStrings makes an empty or blank string parse to an empty list. Parsing relies
		// on each serialized entry containing no whitespace.
		return Splitter.on(CharMatcher.whitespace()).omitEmptyStrings().splitToList(credentialsString).stream()
				.map(CredentialsUrlUtils::deserialize).collect(Collectors.toCollection(ArrayList::new));
	}

	// Reads the password safe only once and caches the result.
	private synchronized String readCredentialsString() {
		if (cachedCredentialsString == null) {
			cachedCredentialsString = Strings.nullToEmpty(passwordSafe.getPassword(CREDENTIALS_STRING_KEY));
		}
		return cachedCredentialsString;
	}

	private synchronized void writeCredentialsString(String credentialsString) {
		// The new string is compared with the cache rather than with the safe, so changes made to
		// the safe by anything else are not seen here.
		if (credentialsString.equals(cachedCredentialsString)) {
			// unchanged value, nothing to write
			return;
		}

		passwordSafe.setPassword(CREDENTIALS_STRING_KEY, credentialsString);
		cachedCredentialsString = credentialsString;
	}

}
