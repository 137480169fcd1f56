package com.melnevo.ide.commons.servers;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;

import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Objects;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Everything needed to connect to a Melnevo server: its {@linkplain MelnevoServerCredentials credentials} (server URL,
 * username, access key, trust-all flag), the optional proxy to connect through, and the certificates to trust for
 * TLS connections.
 * <p>
 * Instances are immutable and compare by value, so they can serve as cache keys.
 */
public final class MelnevoConnectionDetails {

	private final MelnevoServerCredentials serverCredentials;

	private final @Nullable ProxyCredentials proxyCredentials;

	private final ImmutableList<X509Certificate> trustedCertificates;

	/**
	 * Creates the connection details.
	 *
	 * @param serverCredentials   the server URL and the credentials for it.
	 * @param proxyCredentials    the proxy to connect through, or null to connect directly.
	 * @param trustedCertificates the certificates to trust for TLS connections.
	 */
	public MelnevoConnectionDetails(MelnevoServerCredentials serverCredentials,
			@Nullable ProxyCredentials proxyCredentials, Collection<X509Certificate> trustedCertificates) {
		this.serverCredentials = Objects.requireNonNull(serverCredentials);
		this.proxyCredentials = proxyCredentials;
		this.trustedCertificates = ImmutableList.copyOf(trustedCertificates);
	}

	/** The server URL and the credentials for it. */
	public MelnevoServerCredentials getServerCredentials() {
		return serverCredentials;
	}

	/** The proxy to connect through, if any. */
	public Optional<ProxyCredentials> getProxyCredentials() {
		return Optional.ofNullable(proxyCredentials);
	}

	/** The certificates to trust for TLS connections. */
	public ImmutableList<X509Certificate> getTrustedCertificates() {
		return trustedCertificates;
	}

	@Override
	public boolean equals(@Nullable Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof MelnevoConnectionDetails that)) {
			return false;
		}
		return serverCredentials.equals(that.serverCredentials)
				&& Objects.equals(proxyCredentials, that.proxyCredentials)
				&& trustedCertificates.equals(that.trustedCertificates);
	}

	@Override
	public int hashCode() {
		return Objects.hash(serverCredentials, proxyCredentials, trustedCertificates);
	}

	@Override
	public String toString() {
		// The certificates are summarized by their count; the credentials redact their secrets themselves.
		return MoreObjects.toStringHelper(this).add("serverCredentials", serverCredentials)
				.add("proxyCredentials", proxyCredentials).add("trustedCertificates", trustedCertificates.size())
				.toString();
	}
}
