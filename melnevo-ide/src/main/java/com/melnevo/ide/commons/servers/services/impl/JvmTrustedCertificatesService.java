package com.melnevo.ide.commons.servers.services.impl;

import com.melnevo.ide.commons.servers.services.ITrustedCertificatesService;
import com.melnevo.ide.commons.servers.services.TrustedCertificatesResult;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Provides the certificates that the JVM trusts by default, i.e. those of its {@code cacerts} file or of the trust
 * store set by the {@code javax.net.ssl.trustStore} system property.
 */
public class JvmTrustedCertificatesService implements ITrustedCertificatesService {

	private static final Logger LOGGER = LogManager.getLogger(JvmTrustedCertificatesService.class);

	/** The name of the source in {@link TrustedCertificatesResult}s. */
	private static final String SOURCE = "JVM trust store";

	@Override
	public TrustedCertificatesResult getTrustedCertificates() {
		try {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null key store makes the factory use the JVM's default trust store.
			factory.init((KeyStore) null);
			for (TrustManager trustManager : factory.getTrustManagers()) {
				if (trustManager instanceof X509TrustManager x509TrustManager) {
					return TrustedCertificatesResult.success(SOURCE,
							Arrays.asList(x509TrustManager.getAcceptedIssuers()));
				}
			}
			LOGGER.warn("The JVM provides no X509 trust manager");
		} catch (GeneralSecurityException | RuntimeException e) {
			LOGGER.warn("Could not read the certificates of the JVM trust store", e);
		}
		return TrustedCertificatesResult.failure(SOURCE);
	}
}
