package com.melnevo.ide.intellij.servers.services;

import com.intellij.util.net.ssl.CertificateManager;
import com.melnevo.ide.commons.servers.services.ITrustedCertificatesService;
import com.melnevo.ide.commons.servers.services.TrustedCertificatesResult;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Provides the certificates the user accepted in the IDE ("Server Certificates" settings), so that connections to
 * Melnevo servers trust them as well.
 */
public class IntellijTrustedCertificatesService implements ITrustedCertificatesService {

	private static final Logger LOGGER = LogManager.getLogger(IntellijTrustedCertificatesService.class);

	/** The name of the source in {@link TrustedCertificatesResult}s. */
	private static final String SOURCE = "IDE trust store";

	@Override
	public TrustedCertificatesResult getTrustedCertificates() {
		try {
			return TrustedCertificatesResult.success(SOURCE,
					CertificateManager.getInstance().getCustomTrustManager().getCertificates());
		} catch (RuntimeException e) {
			LOGGER.warn("Could not read the certificates of the IDE trust store", e);
			return TrustedCertificatesResult.failure(SOURCE);
		}
	}
}
