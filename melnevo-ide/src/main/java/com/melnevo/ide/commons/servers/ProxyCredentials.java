package com.melnevo.ide.commons.servers;

import com.google.common.base.MoreObjects;
import com.melnevo.ide.commons.util.lang.IdeToStringHelpers;

import java.net.URI;
import java.util.Objects;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Settings for when connecting to a server is only possible via a proxy.
 */
public final class ProxyCredentials {

	/**
	 * Full URL of the proxy server. Must not contain authentication details; use
	 * {@link #proxyAuthHeader} for that.
	 */
	private final URI proxyServerUrl;

	/**
	 * The authentication header that needs to be set for requests to the proxy
	 * server in order to authorize the requesting user. Must be precalculated if
	 * needed. May be null if no authentication is needed.
	 */
	private final @Nullable String proxyAuthHeader;

	public ProxyCredentials(URI proxyServerUrl, @Nullable String proxyAuthHeader) {
		// A null URL throws here; the header may stay null.
		this.proxyServerUrl = Objects.requireNonNull(proxyServerUrl);
		this.proxyAuthHeader = proxyAuthHeader;
	}

	/** See {@link #proxyServerUrl}. */
	public URI getProxyServerUrl() {
		return proxyServerUrl;
	}

	/** See {@link #proxyAuthHeader}. */
	public Optional<String> getProxyAuthHeader() {
		return Optional.ofNullable(proxyAuthHeader);
	}

	@Override
	public boolean equals(@Nullable Object other) {
		// A null argument fails instanceof and yields false. The class is final, so no subclass
		// can break symmetry.
		if (!(other instanceof ProxyCredentials)) {
			return false;
		}
		ProxyCredentials that = (ProxyCredentials) other;
		// Both fields must match. URI equality follows java.net.URI rules, so scheme and host
		// compare case-insensitively.
		if (Objects.equals(this.proxyServerUrl, that.proxyServerUrl)
				&& Objects.equals(this.proxyAuthHeader, that.proxyAuthHeader)) {
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Uses the same two fields as equals; a null header hashes fine.
		return Objects.hash(proxyServerUrl, proxyAuthHeader);
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this).add("proxyServerUrl", proxyServerUrl)
				.add("proxyAuthHeader", IdeToStringHelpers.redacted(proxyAuthHeader)).toString();
	}
}
