package com.melnevo.ide.commons.servers.services;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Objects;

/**
 * The certificates read by an {@link ITrustedCertificatesService}, with the names of the sources they were read from
 * and of the sources that could not be read.
 */
public final class TrustedCertificatesResult {

	private final ImmutableList<X509Certificate> certificates;

	private final ImmutableSet<String> sources;

	private final ImmutableSet<String> erroneousSources;

	/**
	 * Creates the result.
	 *
	 * @param certificates     the certificates read.
	 * @param sources          the names of the sources read successfully.
	 * @param erroneousSources the names of the sources that could not be read.
	 */
	public TrustedCertificatesResult(Collection<X509Certificate> certificates, Collection<String> sources,
			Collection<String> erroneousSources) {
		this.certificates = ImmutableList.copyOf(certificates);
		this.sources = ImmutableSet.copyOf(sources);
		this.erroneousSources = ImmutableSet.copyOf(erroneousSources);
	}

	/** Creates the result of a source that was read successfully. */
	public static TrustedCertificatesResult success(String source, Collection<X509Certificate> certificates) {
		return new TrustedCertificatesResult(certificates, ImmutableSet.of(Objects.requireNonNull(source)),
				ImmutableSet.of());
	}

	/** Creates the result of a source that could not be read. */
	public static TrustedCertificatesResult failure(String source) {
		return new TrustedCertificatesResult(ImmutableList.of(), ImmutableSet.of(),
				ImmutableSet.of(Objects.requireNonNull(source)));
	}

	/** Combines the given results into one, keeping the order of their certificates and dropping duplicates. */
	public static TrustedCertificatesResult combine(Collection<TrustedCertificatesResult> results) {
		ImmutableSet.Builder<X509Certificate> certificates = ImmutableSet.builder();
		ImmutableSet.Builder<String> sources = ImmutableSet.builder();
		ImmutableSet.Builder<String> erroneousSources = ImmutableSet.builder();
		for (TrustedCertificatesResult result : results) {
			certificates.addAll(result.certificates);
			sources.addAll(result.sources);
			erroneousSources.addAll(result.erroneousSources);
		}
		return new TrustedCertificatesResult(certificates.build(), sources.build(), erroneousSources.build());
	}

	/** The certificates read. */
	public ImmutableList<X509Certificate> getCertificates() {
		return certificates;
	}

	/** The names of the sources read successfully. */
	public ImmutableSet<String> getSources() {
		return sources;
	}

	/** Whether any source could not be read. */
	public boolean hasErrors() {
		return !erroneousSources.isEmpty();
	}

	/** The names of the sources that could not be read. */
	public ImmutableSet<String> getErroneousSources() {
		return erroneousSources;
	}
}
