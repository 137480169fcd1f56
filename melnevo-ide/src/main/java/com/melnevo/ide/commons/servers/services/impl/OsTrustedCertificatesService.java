package com.melnevo.ide.commons.servers.services.impl;

import com.google.common.collect.ImmutableList;
import com.melnevo.ide.commons.servers.services.ITrustedCertificatesService;
import com.melnevo.ide.commons.servers.services.TrustedCertificatesResult;
import com.melnevo.ide.commons.util.EOperatingSystem;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Provides the certificates that the operating system trusts: the Windows root certificate store, the macOS
 * keychains, or on Linux and other systems the first CA bundle file found in the usual places.
 */
public class OsTrustedCertificatesService implements ITrustedCertificatesService {

	private static final Logger LOGGER = LogManager.getLogger(OsTrustedCertificatesService.class);

	/** The key stores of the Windows certificate store that hold trusted root certificates. */
	private static final List<String> WINDOWS_KEY_STORES = List.of("Windows-ROOT");

	/** The key stores of the macOS keychains; "KeychainStore-ROOT" (system roots) exists only in newer JVMs. */
	private static final List<String> MAC_KEY_STORES = List.of("KeychainStore", "KeychainStore-ROOT");

	/** The usual locations of the PEM bundle of trusted CA certificates on Linux and other Unix systems. */
	private static final List<Path> CA_BUNDLE_FILES = List.of(
			Path.of("/etc/ssl/certs/ca-certificates.crt"), // Debian, Ubuntu, Alpine, Arch
			Path.of("/etc/pki/tls/certs/ca-bundle.crt"), // Fedora, RHEL, CentOS
			Path.of("/etc/pki/ca-trust/extracted/pem/tls-ca-bundle.pem"), // RHEL 7+
			Path.of("/etc/ssl/ca-bundle.pem"), // openSUSE
			Path.of("/etc/ssl/cert.pem")); // macOS, FreeBSD, Alpine

	@Override
	public TrustedCertificatesResult getTrustedCertificates() {
		Optional<EOperatingSystem> operatingSystem = EOperatingSystem.getCurrentOperatingSystem();
		if (operatingSystem.equals(Optional.of(EOperatingSystem.WINDOWS))) {
			return readKeyStores(WINDOWS_KEY_STORES);
		}
		if (operatingSystem.equals(Optional.of(EOperatingSystem.MAC))) {
			return readKeyStores(MAC_KEY_STORES);
		}
		return readCaBundle();
	}

	/** Reads the given key store types; types that this JVM does not provide are skipped. */
	private static TrustedCertificatesResult readKeyStores(List<String> keyStoreTypes) {
		List<TrustedCertificatesResult> results = new ArrayList<>();
		for (String type : keyStoreTypes) {
			KeyStore keyStore;
			try {
				keyStore = KeyStore.getInstance(type);
			} catch (GeneralSecurityException e) {
				LOGGER.debug("Key store type {} is not available", type, e);
				continue;
			}
			try {
				keyStore.load(null, null);
				results.add(TrustedCertificatesResult.success(type, readCertificates(keyStore)));
			} catch (IOException | GeneralSecurityException | RuntimeException e) {
				LOGGER.warn("Could not read the certificates of the key store {}", type, e);
				results.add(TrustedCertificatesResult.failure(type));
			}
		}
		return TrustedCertificatesResult.combine(results);
	}

	private static List<X509Certificate> readCertificates(KeyStore keyStore) throws GeneralSecurityException {
		List<X509Certificate> certificates = new ArrayList<>();
		for (String alias : Collections.list(keyStore.aliases())) {
			Certificate certificate = keyStore.getCertificate(alias);
			if (certificate instanceof X509Certificate x509Certificate) {
				certificates.add(x509Certificate);
			}
		}
		return certificates;
	}

	/** Reads the first CA bundle file that exists; without any, the operating system provides no certificates. */
	private static TrustedCertificatesResult readCaBundle() {
		for (Path bundle : CA_BUNDLE_FILES) {
			if (!Files.isRegularFile(bundle)) {
				continue;
			}
			try (InputStream input = Files.newInputStream(bundle)) {
				List<X509Certificate> certificates = new ArrayList<>();
				for (Certificate certificate : CertificateFactory.getInstance("X.509").generateCertificates(input)) {
					if (certificate instanceof X509Certificate x509Certificate) {
						certificates.add(x509Certificate);
					}
				}
				return TrustedCertificatesResult.success(bundle.toString(), certificates);
			} catch (IOException | GeneralSecurityException | RuntimeException e) {
				LOGGER.warn("Could not read the certificates of {}", bundle, e);
				return TrustedCertificatesResult.failure(bundle.toString());
			}
		}
		LOGGER.debug("No CA bundle file found in {}", CA_BUNDLE_FILES);
		return new TrustedCertificatesResult(ImmutableList.of(), ImmutableList.of(), ImmutableList.of());
	}
}
