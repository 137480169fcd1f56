package com.melnevo.ide.commons.servers;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Equality and hashing use only the symbolic name.
 */
@Deprecated
public class NamedServerDetails {

	private static final int DEFAULT_TIMEOUT_SECONDS = 10;

	private final String symbolicName;
	private final String url;
	private final String username;
	private final String password;
	private final int timeoutSeconds;
	private final boolean trustAllCertificates;
	private final Boolean enabled;

	public int getTimeoutSeconds() {
		return timeoutSeconds;
	}

	/**
	 * Convenience constructor with default timeout
	 */
	public NamedServerDetails(String symbolicName, String url, String username, String password,
			boolean trustAllCertificates, boolean enabled) {
		// The default timeout is ten seconds.
		this(symbolicName, url, username, password, trustAllCertificates, enabled, DEFAULT_TIMEOUT_SECONDS);
	}

	/**
	 * Under Jackson's default settings, JSON without "timeoutSeconds" yields 0 here, not
	 * DEFAULT_TIMEOUT_SECONDS.
	 */
	@JsonCreator
	public NamedServerDetails(@JsonProperty("symbolicName") String symbolicName, @JsonProperty("url") String url,
							  @JsonProperty("username") String username, @JsonProperty("password") String password,
							  @JsonProperty("trustAllCertificates") boolean trustAllCertificates,
							  @JsonProperty("enabled") boolean enabled,
							  @JsonProperty("timeoutSeconds") int timeoutSeconds) {
		this.symbolicName = symbolicName;
		this.url = url;
		this.username = username;
		this.password = password;
		this.trustAllCertificates = trustAllCertificates;
		this.enabled = enabled;
		this.timeoutSeconds = timeoutSeconds;
	}

	/**
	 * Returns the user-chosen symbolic name of the server.
	 */
	public String getSymbolicName() {
		return symbolicName;
	}

	/**
	 * Returns the server URL. Username and password are returned via {@link #getUsername()} and
	 * {@link #getPassword()} respectively.
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * Returns the user name to use when logging into the server.
	 */
	public String getUsername() {
		return username;
	}

	/**
	 * Returns the password to use when logging into the server.
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * Returns whether all SSL certificates will be trusted.
	 */
	public boolean isTrustAllCertificates() {
		return trustAllCertificates;
	}

	public boolean isEnabled() {
		if (enabled == null) {
			return true;
		}
		return enabled;
	}

	/**
	 * This returns a new instance and leaves this one unchanged. All other values are copied
	 * through their getters.
	 */
	public NamedServerDetails withTimeOut(int timeOutSeconds) {
		return new NamedServerDetails(
				getSymbolicName(),
				getUrl(),
				getUsername(),
				getPassword(),
				isTrustAllCertificates(),
				isEnabled(),
				timeOutSeconds);
	}

	@Override
	public String toString() {
		// Only the name is returned, so the password never appears in this string.
		return symbolicName;
	}

	/**
	 * Two entries with the same name but different URLs or credentials are equal. A null symbolic
	 * name makes this and hashCode throw.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof NamedServerDetails) {
			return ((NamedServerDetails) o).getSymbolicName().equals(symbolicName);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return symbolicName.hashCode();
	}

	public AuthenticationInfo asAuthenticationInfo() {
		return AuthenticationInfo.createWithoutProxy(getUsername(), getPassword(), isTrustAllCertificates());
	}
}
