/*
 * Holds an editable copy of one server connection (URL, username, password, trust-all-certificates
 * flag) next to the values it started from, so a settings form can tell what changed. Setters
 * report whether a value actually changed, and isDirty compares current values against the
 * originals. asAuthenticationInfo and getUrlAsUri turn the current values back into the shared
 * types.
 */
package com.melnevo.ide.intellij.servers.settings;

import com.melnevo.ide.commons.servers.AuthenticationInfo;

import java.net.URI;
import java.util.Objects;

import org.jetbrains.annotations.NonNls;

class MelnevoServerSetting {

	@NonNls
	private static final String NEW_CONNECTION_URL = "https://";

	private final String originalUrl;
	private final String originalUsername;
	private final String originalPassword;
	private final boolean originalTrustAllCertificates;
	private final boolean alwaysDirty;

	private String url;
	private String username;
	private String password;
	private boolean trustAllCertificates;

	public MelnevoServerSetting(URI url, AuthenticationInfo info) {
		this(url.toString(), info.getUsername(), info.getPassword(), info.isTrustAllCertificates(), false);
	}

	/**
	 * A new entry starts with only the scheme prefix and empty credentials, and alwaysDirty makes
	 * isDirty return true even if no field is edited.
	 */
	public MelnevoServerSetting() {
		this(NEW_CONNECTION_URL, "", "", false, true);
	}

	private MelnevoServerSetting(String originalUrl, String originalUsername, String originalPassword,
			boolean originalTrustAllCertificates, boolean alwaysDirty) {
		this.originalUrl = originalUrl;
		this.originalUsername = originalUsername;
		this.originalPassword = originalPassword;
		this.originalTrustAllCertificates = originalTrustAllCertificates;
		this.alwaysDirty = alwaysDirty;

		url = originalUrl;
		username = originalUsername;
		password = originalPassword;
		trustAllCertificates = originalTrustAllCertificates;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * Returns true only when the value differs, using Objects.equals so null is handled; setting
	 * the same URL twice returns true, then false.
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

	/**
	 * An undone edit counts as clean again: changing the username from "a" to "b" and back to "a"
	 * gives false unless alwaysDirty is set.
	 */
	public boolean isDirty() {
		return alwaysDirty ||
				!Objects.equals(originalUrl, url) ||
				!Objects.equals(originalUsername, username) ||
				!Objects.equals(originalPassword, password) ||
				trustAllCertificates != originalTrustAllCertificates;
	}

	public AuthenticationInfo asAuthenticationInfo() {
		return new AuthenticationInfo(getUsername(), getPassword(), isTrustAllCertificates());
	}

	public URI getUrlAsUri() {
		return URI.create(getUrl());
	}
}
