package com.melnevo.ide.commons.servers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.util.Optional;

import org.junit.jupiter.api.Test;

/** Tests the parsing of {@code --server} credentials URLs. */
class CredentialsUrlUtilsTest {

	@Test
	void splitsUserKeyAndServerUrl() {
		MelnevoServerCredentials credentials = CredentialsUrlUtils
				.deserialize("http://alice:s3%2Fcret@127.0.0.1:8180/melnevo/");

		assertEquals(URI.create("http://127.0.0.1:8180/melnevo/"), credentials.getServerUrl());
		assertEquals("alice", credentials.getUsername());
		assertEquals(Optional.of("s3/cret"), credentials.getAccessKey());
		assertFalse(credentials.isTrustAllCertificates());
	}

	@Test
	void repairsUnescapedAtSignsAndReadsTrustAllFragment() {
		MelnevoServerCredentials credentials = CredentialsUrlUtils
				.deserialize("https://me@corp:p@ss@host/#trust-all-certificates");

		assertEquals("me@corp", credentials.getUsername());
		assertEquals(Optional.of("p@ss"), credentials.getAccessKey());
		assertEquals(URI.create("https://host/"), credentials.getServerUrl());
		assertTrue(credentials.isTrustAllCertificates());
		// The repaired URL keeps the server's port.
		assertEquals(URI.create("http://127.0.0.1:8180/"),
				CredentialsUrlUtils.deserialize("http://me@corp:p@ss@127.0.0.1:8180/").getServerUrl());
	}

	@Test
	void rejectsUrlsWithoutCredentialsOrHttp() {
		assertTrue(assertThrows(IllegalArgumentException.class,
				() -> CredentialsUrlUtils.deserialize("http://127.0.0.1:8180/")).getMessage()
				.startsWith("No 'username:accesskey' given"));
		assertTrue(assertThrows(IllegalArgumentException.class,
				() -> CredentialsUrlUtils.deserialize("http://alice@127.0.0.1:8180/")).getMessage()
				.startsWith("No 'accesskey' given"));
		assertTrue(assertThrows(IllegalArgumentException.class,
				() -> CredentialsUrlUtils.deserialize("ftp://alice:key@host/")).getMessage()
				.endsWith("must be HTTP(S)"));
	}
}
