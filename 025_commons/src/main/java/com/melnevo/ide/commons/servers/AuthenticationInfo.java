/*
 * Holds a username, password and certificate-trust flag for one server as an immutable value,
 * compares and hashes over all three fields, and converts to a NamedServerDetails keyed by a
 * server URL.
 */
package com.melnevo.ide.commons.servers;

import com.melnevo.ide.commons.lang.ToStringHelpers;

import java.net.URI;
import java.util.Objects;

/**
 * Contains all parameters specified for a Melnevo server.
 */
public final class AuthenticationInfo {

	private final String username;

	private final String password;

	private final boolean trustAllCertificates;

	/**
	 * Both strings must be non-null, since requireNonNull throws NullPointerException otherwise,
	 * so the getters never return null.
	 */
	public AuthenticationInfo(String username, String password, boolean trustAllCertificates) {
		this.username = Objects.requireNonNull(username);
		this.password = Objects.requireNonNull(password);
		this.trustAllCertificates = trustAllCertificates;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public boolean isTrustAllCertificates() {
		return trustAllCertificates;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}

		if (other == null || getClass() != other.getClass()) {
			return false;
		}

		AuthenticationInfo that = (AuthenticationInfo) other;
		return Objects.equals(username, that.username)
				&& Objects.equals(password, that.password)
				&& trustAllCertificates == that.trustAllCertificates;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode() {
		return Objects.hash(username, password, trustAllCertificates);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}

	public NamedServerDetails asNamedServerDetails(URI url) {
		return new NamedServerDetails(url.toString(), url.toString(), this.getUsername(), this.getPassword(),
				this.isTrustAllCertificates());
	}
}
