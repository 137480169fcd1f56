/*
 * Stand-in for the IntelliJ Platform class com.intellij.util.net.ssl.CertificateManager, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.util.net.ssl;

import org.jetbrains.annotations.NotNull;

/** Keeps the certificates the user accepted in the IDE. */
public class CertificateManager {

	private static final CertificateManager INSTANCE = new CertificateManager();

	private final ConfirmingTrustManager.MutableTrustManager customTrustManager =
			new ConfirmingTrustManager.MutableTrustManager();

	/** The manager. */
	public static @NotNull CertificateManager getInstance() {
		return INSTANCE;
	}

	/** The trust manager of the accepted certificates. */
	public @NotNull ConfirmingTrustManager.MutableTrustManager getCustomTrustManager() {
		return customTrustManager;
	}
}
