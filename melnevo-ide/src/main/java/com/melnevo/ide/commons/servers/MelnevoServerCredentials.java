package com.melnevo.ide.commons.servers;

import com.google.common.base.MoreObjects;
import com.melnevo.ide.commons.servers.services.MelnevoServerManagerUtils;
import com.melnevo.ide.commons.util.lang.IdeToStringHelpers;

import java.net.URI;
import java.util.Objects;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Contains the credentials for a Melnevo instance and the username that is used to connect to the instance.
 */
@SuppressWarnings("UnstableApiUsage")
public final class MelnevoServerCredentials {

	/**
	 * All fields are final, so instances are immutable. The with* methods return new
	 * instances.
	 */
	private final URI serverUrl;

	private final String username;

	@Nullable
	private final String accessKey;

	/** The command line of a program that prints a token for the server, if one is configured. */
	@Nullable
	private final String credentialHelper;

	/** Whether to trust all TLS certificates, regardless of whether any TLS certificate validation might prevent communication. */
	private final boolean trustAllCertificates;


	/**
	 * Throws NullPointerException if the URL, username or access key is null.
	 */
	public MelnevoServerCredentials(URI serverUrl, String username, String accessKey, boolean trustAllCertificates) {
		this(serverUrl, username, Objects.requireNonNull(accessKey), null, trustAllCertificates);
	}

	/**
	 * Credentials with an access key, a credential helper, or both. Throws NullPointerException if the URL or
	 * username is null.
	 */
	public MelnevoServerCredentials(URI serverUrl, String username, @Nullable String accessKey,
			@Nullable String credentialHelper, boolean trustAllCertificates) {
		this.serverUrl = Objects.requireNonNull(serverUrl);
		this.username = Objects.requireNonNull(username);
		this.accessKey = accessKey;
		this.credentialHelper = credentialHelper;
		this.trustAllCertificates = trustAllCertificates;
	}

	public URI getServerUrl() {
		return serverUrl;
	}

	public String getUsername() {
		return username;
	}

	public Optional<String> getAccessKey() {
		return Optional.ofNullable(accessKey);
	}

	/** The command line of the credential helper, if one is configured. */
	public Optional<String> getCredentialHelper() {
		return Optional.ofNullable(credentialHelper);
	}

	public boolean isTrustAllCertificates() {
		return trustAllCertificates;
	}

	public MelnevoServerCredentials withUsername(String username) {
		return new MelnevoServerCredentials(serverUrl, username, accessKey, credentialHelper, trustAllCertificates);
	}

	public MelnevoServerCredentials withAccessKey(String accessKey) {
		return new MelnevoServerCredentials(serverUrl, username, accessKey, credentialHelper, trustAllCertificates);
	}

	public MelnevoServerCredentials withTrustAllCertificates(boolean trustAllCertificates) {
		return new MelnevoServerCredentials(serverUrl, username, accessKey, credentialHelper, trustAllCertificates);
	}

	/**
	 * Only the URL changes here. equals compares URIs as given, so two instances that differ only
	 * in URL spelling stay unequal until both are canonicalized.
	 */
	public MelnevoServerCredentials withCanonicalUrl() {
		URI canonicalizedUrl = MelnevoServerManagerUtils.canonicalizeUrl(serverUrl);
		return new MelnevoServerCredentials(canonicalizedUrl, username, accessKey, credentialHelper, trustAllCertificates);
	}

	@Override
	public String toString() {
		// The access key passes through IdeToStringHelpers.redacted instead of being added
		// verbatim.
		return MoreObjects.toStringHelper(this)
				.add("serverUrl", serverUrl)
				.add("username", username)
				.add("accessKey", IdeToStringHelpers.redacted(accessKey))
				.add("credentialHelper", credentialHelper)
				.add("trustAllCertificates", trustAllCertificates)
				.toString();
	}

	/**
	 * Equality covers all fields, including the access key, the credential helper and trust flag. hashCode uses the
	 * same fields and must be kept in step.
	 */
	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}

		// Comparing classes instead of using instanceof is equivalent here because the class is
		// final.
		if (other == null || getClass() != other.getClass()) {
			return false;
		}

		MelnevoServerCredentials that = (MelnevoServerCredentials) other;
		return Objects.equals(serverUrl, that.serverUrl)
				&& Objects.equals(username, that.username)
				&& Objects.equals(accessKey, that.accessKey)
				&& Objects.equals(credentialHelper, that.credentialHelper)
				&& trustAllCertificates == that.trustAllCertificates;
	}

	@Override
	public int hashCode() {
		return Objects.hash(serverUrl, username, accessKey, credentialHelper, trustAllCertificates);
	}

}
