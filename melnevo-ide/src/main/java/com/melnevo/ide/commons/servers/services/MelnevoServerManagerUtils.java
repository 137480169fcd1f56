/*
 * Builds the connection details for a server from its stored credentials, optional proxy
 * credentials and the currently trusted certificates, reporting problems through a notification
 * service instead of throwing. The URL-based entry point looks up credentials and then hands them
 * to the credentials-based one. That overload adds proxy credentials and calls a private helper
 * that loads certificates and warns about failed sources. All members are static and share only
 * the logger.
 */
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
import com.melnevo.ide.commons.util.net.UriUtils;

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
   * Delegates entirely to UriUtils so server URLs handed to the other methods follow one
   * trailing-slash form.
   */
  public static URI canonicalizeUrl(URI serverUrl) {
    return UriUtils.ensurePathHasTrailingSlash(serverUrl);
  }

  /**
   * Returns empty only when the manager holds no credentials for the URL, after reporting a
   * ServerUrlNotFoundNotification with the caller's cause and severity. The severity is not passed
   * on, so certificate problems found later are still reported as warnings.
   */
  public static Optional<MelnevoConnectionDetails> getConnectionDetailsOrReport(URI serverUrl,
                                                                                  IMelnevoServerManager serverManager,
                                                                                  IProxyCredentialsService proxyCredentialsService,
                                                                                  ITrustedCertificatesService trustedCertificatesStore,
                                                                                  INotificationService notificationService,
                                                                                  ENotificationCause cause,
                                                                                  ENotificationSeverity severity) {
    MelnevoServerCredentials serverCredentials = serverManager.getCredentials(serverUrl).orElse(null);
    if (serverCredentials == null) {
      notificationService.reportNotification(cause, severity, new ServerUrlNotFoundNotification(serverUrl));
      return Optional.empty();
    }
    return Optional.of(getConnectionDetailsOrReport(serverCredentials, proxyCredentialsService, trustedCertificatesStore, notificationService, cause));
  }

  /**
   * Never returns null: missing proxy credentials become a null field in the details, and
   * certificate import errors only raise a warning, so the details may carry a partial or empty
   * certificate list.
   */
  public static MelnevoConnectionDetails getConnectionDetailsOrReport(MelnevoServerCredentials serverCredentials,
                                                                        IProxyCredentialsService proxyCredentialsService,
                                                                        ITrustedCertificatesService trustedCertificatesStore,
                                                                        INotificationService notificationService,
                                                                        ENotificationCause cause) {
    // The proxy lookup uses the URL stored in the credentials, not any URL a caller passed to the
    // other overload.
    ProxyCredentials proxyCredentials = proxyCredentialsService.getCredentials(serverCredentials.getServerUrl()).orElse(null);

    ImmutableList<X509Certificate> trustedCertificates = getTrustedCertificates(trustedCertificatesStore, notificationService, cause);
    return new MelnevoConnectionDetails(serverCredentials, proxyCredentials, trustedCertificates);
  }

  /**
   * Returns whatever certificates were loaded even when some sources failed; failures surface only
   * as a debug log and a warning notification.
   */
  private static ImmutableList<X509Certificate> getTrustedCertificates(
      ITrustedCertificatesService trustedCertificatesStore, INotificationService notificationService, ENotificationCause cause) {
    TrustedCertificatesResult trustedCertificatesResult = trustedCertificatesStore.getTrustedCertificates();
    ImmutableList<X509Certificate> trustedCertificates = trustedCertificatesResult.getCertificates();
    LOGGER.debug("Imported {} from these sources: {}", trustedCertificates.size(), trustedCertificatesResult.getSources());

    if (trustedCertificatesResult.hasErrors()) {
      Set<String> erroneousSources = trustedCertificatesResult.getErroneousSources();
      LOGGER.debug("Failed to import certificates from these sources: {}", erroneousSources);
      String notificationMessage;
      // With errors and no certificates at all, a single generic message replaces the source list.
      if (trustedCertificates.isEmpty()) {
        notificationMessage = "Could not import any certificates.";
      } else {
        // Sources are sorted so the message does not depend on set iteration order; failed sources
        // {"b", "a"} produce "a, b".
        String errorSourcesMessage = erroneousSources.stream().sorted().collect(Collectors.joining(", "));
        notificationMessage = "Could not import certificates from the following sources: " + errorSourcesMessage;
      }
      // Fixed at WARNING severity, since the import problem is reported while the details are
      // still returned.
      notificationService.reportNotification(cause, ENotificationSeverity.WARNING,
          new SslCertificateProblemNotification(notificationMessage));
    }
    return trustedCertificates;
  }
}
