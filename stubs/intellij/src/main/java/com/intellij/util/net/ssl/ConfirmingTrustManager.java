/*
 * Stand-in for the IntelliJ Platform class com.intellij.util.net.ssl.ConfirmingTrustManager, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.util.net.ssl;

import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;

/** Asks the user about unknown certificates. */
public class ConfirmingTrustManager {

	/** The certificates the user accepted; kept in memory by the stand-in. */
	public static class MutableTrustManager {

		private final List<X509Certificate> certificates = new CopyOnWriteArrayList<>();

		/** The accepted certificates. */
		public @NotNull List<X509Certificate> getCertificates() {
			return List.copyOf(certificates);
		}

		/** Accepts a certificate. */
		public boolean addCertificate(@NotNull X509Certificate certificate) {
			return !certificates.contains(certificate) && certificates.add(certificate);
		}
	}
}
