package com.melnevo.ide.commons.util.net.ssl;

import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * An {@link X509TrustManager} that trusts exactly the given certificates: a certificate chain is trusted if it
 * validates (PKIX) against one of them as trust anchor, or if its end-entity certificate is itself one of them and
 * currently valid (e.g. a self-signed server certificate that was added to a trust store).
 */
public final class CertificatePinningX509TrustManager implements X509TrustManager {

	private final ImmutableSet<X509Certificate> trustedCertificates;

	/** Validates chains against the trusted certificates; null if there are none, so nothing validates. */
	private final @Nullable X509TrustManager delegate;

	/** Creates the trust manager for the given trusted certificates. */
	public CertificatePinningX509TrustManager(Collection<X509Certificate> trustedCertificates)
			throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		this.trustedCertificates = ImmutableSet.copyOf(trustedCertificates);
		this.delegate = this.trustedCertificates.isEmpty() ? null : createDelegate(this.trustedCertificates);
	}

	private static X509TrustManager createDelegate(Collection<X509Certificate> trustedCertificates)
			throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		keyStore.load(null, null);
		int index = 0;
		for (X509Certificate certificate : trustedCertificates) {
			keyStore.setCertificateEntry("trusted-" + index++, certificate);
		}
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init(keyStore);
		for (TrustManager trustManager : factory.getTrustManagers()) {
			if (trustManager instanceof X509TrustManager x509TrustManager) {
				return x509TrustManager;
			}
		}
		throw new KeyStoreException("No X509TrustManager available for the trusted certificates");
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		check(chain, authType, true);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		check(chain, authType, false);
	}

	private void check(X509Certificate[] chain, String authType, boolean client) throws CertificateException {
		if (chain == null || chain.length == 0) {
			throw new CertificateException("Empty certificate chain");
		}
		CertificateException validationFailure;
		if (delegate == null) {
			validationFailure = new CertificateException("No trusted certificates available");
		} else {
			try {
				if (client) {
					delegate.checkClientTrusted(chain, authType);
				} else {
					delegate.checkServerTrusted(chain, authType);
				}
				return;
			} catch (CertificateException e) {
				validationFailure = e;
			}
		}
		// The pinned end-entity certificate is trusted on its own, as long as it is within its validity period.
		X509Certificate endEntity = chain[0];
		if (trustedCertificates.contains(endEntity)) {
			endEntity.checkValidity();
			return;
		}
		throw validationFailure;
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return trustedCertificates.toArray(new X509Certificate[0]);
	}
}
