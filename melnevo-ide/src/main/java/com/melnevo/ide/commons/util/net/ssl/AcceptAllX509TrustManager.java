package com.melnevo.ide.commons.util.net.ssl;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * An {@link X509TrustManager} that trusts every certificate chain. Only for servers whose user explicitly chose to
 * trust all certificates.
 */
public final class AcceptAllX509TrustManager implements X509TrustManager {

	private static final X509Certificate[] NO_CERTIFICATES = new X509Certificate[0];

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) {
		// every client is trusted
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) {
		// every server is trusted
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return NO_CERTIFICATES;
	}
}
