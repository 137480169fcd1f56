/*
 * Holds one server connection's editable url, username, password and trust-all-certificates flag
 * next to the values it was created with. Each setter stores a new value and reports whether it
 * differed, and isDirty compares the current values with the originals. An instance built without
 * arguments starts from a template and always counts as dirty.
 */
package com.melnevo.ide.intellij.servers.settings;

import com.melnevo.ide.commons.servers.MelnevoServerCredentials;

import java.net.URI;
import java.util.Objects;

import org.jetbrains.annotations.NonNls;

/**
 * Settings struct of the {@link MelnevoSettingsPage}.
 */
class MelnevoServerSettingsModel {

	@NonNls
	private static final String NEW_CONNECTION_URL = "https://";

	private final String originalUrl;
	private final String originalUsername;
	private final String originalPassword;
	private final boolean originalTrustAllCertificates;
	/**
	 * True only for the template connection, so isDirty reports a change even when nothing was
	 * edited.
	 */
	private final boolean alwaysDirty;

	private String url;
	private String username;
	private String password;
	private boolean trustAllCertificates;

	/**
	 * Constructor for existing settings.
	 */
	public MelnevoServerSettingsModel(MelnevoServerCredentials serverCredentials) {
		// A missing access key becomes an empty string, so the stored password is not null on this
		// path.
		this(serverCredentials.getServerUrl().toString(), serverCredentials.getUsername(), serverCredentials.getAccessKey().orElse(""), serverCredentials.isTrustAllCertificates(), false);
	}

	/**
	 * Creates a new settings instance with placeholder strings for the a template connection.
	 */
	public MelnevoServerSettingsModel() {
		this(NEW_CONNECTION_URL, "", "", false, true);
	}

	private MelnevoServerSettingsModel(String url, String username, String password, boolean trustAllCertificates, boolean alwaysDirty) {
		this.originalUrl = url;
		this.originalUsername = username;
		this.originalPassword = password;
		this.originalTrustAllCertificates = trustAllCertificates;
		this.alwaysDirty = alwaysDirty;
		this.url = originalUrl;
		this.username = originalUsername;
		this.password = originalPassword;
		this.trustAllCertificates = originalTrustAllCertificates;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * Returning false for an equal value lets callers skip change handling; a field edit that
	 * leaves the trimmed text unchanged causes no update.
	 */
	public boolean setUrl(String url) {
		if (Objects.equals(this.url, url)) {
			return false;
		}
		this.url = url;
		return true;
	}

	public String getUsername() {
		return username;
	}

	public boolean setUsername(String username) {
		if (Objects.equals(this.username, username)) {
			return false;
		}
		this.username = username;
		return true;
	}

	public String getPassword() {
		return password;
	}

	public boolean setPassword(String password) {
		if (Objects.equals(this.password, password)) {
			return false;
		}
		this.password = password;
		return true;
	}

	public boolean isTrustAllCertificates() {
		return trustAllCertificates;
	}

	public boolean setTrustAllCertificates(boolean trustAllCertificates) {
		if (this.trustAllCertificates == trustAllCertificates) {
			return false;
		}
		this.trustAllCertificates = trustAllCertificates;
		return true;
	}

	public boolean isDirty() {
		// For example, changing the username from "a" to "b" and back to "a" makes this false
		// again for an existing connection.
		return alwaysDirty || !Objects.equals(originalUrl, url) ||
				!Objects.equals(originalUsername, username) ||
				!Objects.equals(originalPassword, password) ||
				trustAllCertificates != originalTrustAllCertificates;
	}

	public MelnevoServerCredentials asMelnevoServerCredentials() {
		return new MelnevoServerCredentials(getUrlAsUri(), getUsername(), getPassword(), isTrustAllCertificates());
	}

	/**
	 * Returns the URI for the Melnevo server this connection form corresponds to.
	 */
	public URI getUrlAsUri() {
		// URI.create throws IllegalArgumentException when the stored url is not valid URI syntax.
		return URI.create(getUrl());
	}
}
