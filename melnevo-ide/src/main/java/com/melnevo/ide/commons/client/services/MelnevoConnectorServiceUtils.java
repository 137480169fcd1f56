/*
 * Turns a network failure into a user notification. reportNetworkException tests the exception's
 * subclass in a fixed order, picks a matching notification type and passes the caller's cause and
 * severity through unchanged. Two private helpers build the credential-helper and proxy variants.
 * Any exception that matches none of the tested subclasses falls back to a generic
 * connection-failure notification with the server URL and state. All methods are static and keep
 * no state.
 */
package com.melnevo.ide.commons.client.services;

import com.melnevo.ide.commons.client.exceptions.ApiNotSupportedException;
import com.melnevo.ide.commons.client.exceptions.CredentialHelperFailureException;
import com.melnevo.ide.commons.client.exceptions.HttpDowngradeException;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.client.exceptions.ProxyAuthenticationFailureException;
import com.melnevo.ide.commons.client.exceptions.ProxyConnectionFailureExceptionBase;
import com.melnevo.ide.commons.client.exceptions.ProxyHostUnreachableException;
import com.melnevo.ide.commons.client.exceptions.ProxyPortUnreachableException;
import com.melnevo.ide.commons.notification.ENotificationCause;
import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.impl.ApiNotSupportedNotification;
import com.melnevo.ide.commons.notification.impl.ConnectionFailureNotification;
import com.melnevo.ide.commons.notification.impl.CredentialHelperFailureNotification;
import com.melnevo.ide.commons.notification.impl.ECredentialHelperFailure;
import com.melnevo.ide.commons.notification.impl.HttpDowngradeNotification;
import com.melnevo.ide.commons.notification.impl.ProxyConnectionFailureNotification;
import com.melnevo.ide.commons.notification.services.INotificationService;

import java.net.URI;

public class MelnevoConnectorServiceUtils {

    /**
     * Each path reports exactly one notification. If an exception type extended several of the
     * tested classes, the first matching branch would win, so reordering the checks can change
     * which notification is shown.
     */
    public static void reportNetworkException(NetworkExceptionBase ex, INotificationService notificationService, ENotificationCause cause, ENotificationSeverity severity) {
        if (ex instanceof HttpDowngradeException) {
            HttpDowngradeException downgradeException = (HttpDowngradeException) ex;
            notificationService.reportNotification(cause, severity,
                    new HttpDowngradeNotification(downgradeException.getSecureServerUrl(),
                            downgradeException.getInsecureServerUrl()));
        } else if (ex instanceof CredentialHelperFailureException) {
            notificationService.reportNotification(cause, severity, createCredentialHelperFailureNotification(
                    (CredentialHelperFailureException) ex));
        } else if (ex instanceof ProxyConnectionFailureExceptionBase) {
            // Proxy failures are reported through a message text built from the proxy URL rather
            // than from the exception's own fields.
            reportProxyException((ProxyConnectionFailureExceptionBase) ex, notificationService, cause, severity);
        } else if (ex instanceof ApiNotSupportedException) {
            ApiNotSupportedException apiException = (ApiNotSupportedException) ex;
            notificationService.reportNotification(cause, severity, new ApiNotSupportedNotification(apiException.getServerUrl(),
                    apiException.getMinimumRequiredServerVersion(), apiException.getMessage()));
        } else {
            // This fallback covers every NetworkExceptionBase not matched above, so a new
            // exception subclass gets this generic notification until it gets a branch of its own.
            notificationService.reportNotification(cause, severity, new ConnectionFailureNotification(ex.getServerUrl(),
                    ex.getServerState()));
        }
    }

    private static CredentialHelperFailureNotification createCredentialHelperFailureNotification(
            CredentialHelperFailureException ex) {
        // Only a failed command has an exit code worth showing; every other failure kind is
        // reported by its failure value instead.
        if (ex.getFailure() == ECredentialHelperFailure.COMMAND_FAILED) {
            return new CredentialHelperFailureNotification(ex.getServerUrl(), ex.getProgram(), ex.getExitCode());
        }
        return new CredentialHelperFailureNotification(ex.getServerUrl(), ex.getProgram(), ex.getFailure());
    }

    /**
     * The message names only the part of the proxy URL that matters for the failure: the host when
     * the host is unreachable, host and port (the authority) when the port is unreachable, and the
     * full URL otherwise. For example, a proxy at host:3128 with an unreachable port yields "Proxy
     * port unreachable: host:3128".
     */
    private static void reportProxyException(ProxyConnectionFailureExceptionBase ex, INotificationService notificationService, ENotificationCause cause, ENotificationSeverity severity) {
        URI proxyUrl = ex.getProxyUrl();
        String notificationMessage;
        if (ex instanceof ProxyHostUnreachableException) {
            notificationMessage = "Proxy unreachable: " + proxyUrl.getHost();
        } else if (ex instanceof ProxyPortUnreachableException) {
            notificationMessage = "Proxy port unreachable: " + proxyUrl.getAuthority();
        } else if (ex instanceof ProxyAuthenticationFailureException) {
            notificationMessage = "Failed to authenticate with configured proxy " + proxyUrl;
        } else {
            // Any other proxy failure subclass gets this generic message with the full URL.
            notificationMessage = "Failed to connect to proxy " + proxyUrl;
        }
        notificationService.reportNotification(cause, severity, new ProxyConnectionFailureNotification(notificationMessage));
    }
}
