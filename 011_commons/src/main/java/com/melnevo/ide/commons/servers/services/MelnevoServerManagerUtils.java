package com.melnevo.ide.commons.servers.services;

import com.google.common.collect.ImmutableList;
import com.melnevo.ide.commons.notification.ENotificationCause;
import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.impl.ServerUrlNotFoundNotification;
import com.melnevo.ide.commons.notification.impl.SslCertificateProblemNotification;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.servers.ProxyCredentials;
import com.melnevo.ide.commons.servers.MelnevoConnectionDetails;
import com.melnevo.ide.commons.servers.MelnevoServerCredentials;

import java.net.URI;
import java.security.cert.X509Certificate;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MelnevoServerManagerUtils {
	private static final Logger LOGGER = LogManager.getLogger(MelnevoServerManagerUtils.class);

	/**
	 * Looks for the {@link MelnevoServerCredentials} and {@link ProxyCredentials} for the given
	 * server and returns the {@link MelnevoConnectionDetails}. If no server credentials are found,
	 * returns an empty optional, and reports the missing configuration to the user via the
	 * {@link INotificationService}. If the import of some or all certificates fails, a warning
	 * is reported.
	 */
	public static Optional<MelnevoConnectionDetails> getConnectionDetailsOrReport(URI serverUrl,
			IMelnevoServerManager serverManager, IProxyCredentialsService proxyCredentialsService,
			ITrustedCertificatesService trustedCertificatesStore,
			INotificationService notificationService, ENotificationCause cause,
			ENotificationSeverity severity) {
		MelnevoServerCredentials serverCredentials = serverManager.getCredentials(serverUrl).orElse(null);
		if (serverCredentials == null) {
			// The caller picks the cause and severity, and no connection details are built.
			notificationService.reportNotification(cause, severity, new ServerUrlNotFoundNotification(serverUrl));
			return Optional.empty();
		}
		return Optional
				.of(getConnectionDetailsOrReport(serverCredentials, proxyCredentialsService, trustedCertificatesStore,
						notificationService));
	}

	/**
	 * Collects the {@link MelnevoConnectionDetails} for the given server-side credentials. If
	 * there is no matching {@link ProxyCredentials} for the URL, we assume that the connection
	 * doesn't need to be proxied. The import of trusted certificates may fail separately, in which
	 * case a warning is reported via the {@link INotificationService}.
	 */
	public static MelnevoConnectionDetails getConnectionDetailsOrReport(
			MelnevoServerCredentials serverCredentials, IProxyCredentialsService proxyCredentialsService,
			ITrustedCertificatesService trustedCertificatesStore,
			INotificationService notificationService) {
		// Missing proxy credentials are passed on as null, which means the connection is not
		// proxied.
		ProxyCredentials proxyCredentials = proxyCredentialsService.getCredentials(serverCredentials.getServerUrl())
				.orElse(null);
		// Certificate import errors never abort; whatever certificates did load are still used.
		ImmutableList<X509Certificate> trustedCertificates = getTrustedCertificates(trustedCertificatesStore,
				notificationService);
		return new MelnevoConnectionDetails(serverCredentials, proxyCredentials, trustedCertificates);
	}

	private static ImmutableList<X509Certificate> getTrustedCertificates(
			ITrustedCertificatesService trustedCertificatesStore,
			INotificationService notificationService) {
		TrustedCertificatesResult trustedCertificatesResult = trustedCertificatesStore.getTrustedCertificates();
		ImmutableList<X509Certificate> trustedCertificates = trustedCertificatesResult.getCertificates();
		LOGGER.debug("Imported {} from these sources: {}", trustedCertificates.size(),
				trustedCertificatesResult.getSources());
		// This warning is always sent as DIRECT and WARNING, whatever cause and severity the
		// caller passed.
		if (trustedCertificatesResult.hasErrors()) {
			Set<String> erroneousSources = trustedCertificatesResult.getErroneousSources();
			LOGGER.debug("Failed to import certificates from these sources: {}", erroneousSources);

			String notificationMessage;
			// When nothing loaded, the failing sources are not listed in the message.
			if (trustedCertificates.isEmpty()) {
				notificationMessage = "Could not import any certificates.";
			} else {
				// The sources are sorted so the message is stable, e.g. {"b", "a"} becomes "a, b".
				notificationMessage =
						"Could not import certificates from the following sources: " + erroneousSources.stream()
								.sorted().collect(Collectors.joining(", "));
			}

			notificationService
					.reportNotification(ENotificationCause.DIRECT, ENotificationSeverity.WARNING,
							new SslCertificateProblemNotification(notificationMessage));
		}
		return trustedCertificates;
	}
}
