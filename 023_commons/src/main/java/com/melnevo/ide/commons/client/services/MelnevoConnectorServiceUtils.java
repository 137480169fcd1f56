/*
 * Maps a failed network call to a user notification, choosing the notification type from the
 * exception's runtime class. reportNetworkException checks the exception against the HTTP
 * downgrade, proxy failure and unsupported API types in that order, and the first match decides
 * the notification. Any other NetworkExceptionBase gets a generic connection-failure notification.
 * Proxy failures go to reportProxyException, which builds a message from the proxy URI. The
 * caller's cause and severity are passed through unchanged in every branch.
 */
package com.melnevo.ide.commons.client.services;

import com.melnevo.ide.commons.client.exceptions.ApiNotSupportedException;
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
import com.melnevo.ide.commons.notification.impl.HttpDowngradeNotification;
import com.melnevo.ide.commons.notification.impl.ProxyConnectionFailureNotification;
import com.melnevo.ide.commons.notification.services.INotificationService;

import java.net.URI;

/** Utility methods for Melnevo connector services. */
public class MelnevoConnectorServiceUtils {

	public static void reportNetworkException(NetworkExceptionBase exception,
			INotificationService notificationService, ENotificationCause cause, ENotificationSeverity severity) {
		if (exception instanceof HttpDowngradeException) {
			HttpDowngradeException downgradeException = (HttpDowngradeException) exception;
			// Both the secure and the insecure server URL are passed on, so the notification can
			// show which address was tried and which one it fell back to.
			notificationService.reportNotification(cause, severity, new HttpDowngradeNotification(
					downgradeException.getSecureServerUrl(), downgradeException.getInsecureServerUrl()));
		} else if (exception instanceof ProxyConnectionFailureExceptionBase) {
			reportProxyException((ProxyConnectionFailureExceptionBase) exception, notificationService, cause, severity);
		} else if (exception instanceof ApiNotSupportedException) {
			ApiNotSupportedException apiException = (ApiNotSupportedException) exception;
			// Also carries the minimum required server version, so the notification can state what
			// the server lacks.
			notificationService.reportNotification(cause, severity, new ApiNotSupportedNotification(
					apiException.getServerUrl(), apiException.getMinimumRequiredServerVersion(), apiException.getMessage()));
		} else {
			// Fallback for every NetworkExceptionBase subtype not matched above. It reports only
			// the server URL and the server state taken from the exception.
			notificationService.reportNotification(cause, severity,
					new ConnectionFailureNotification(exception.getServerUrl(), exception.getServerState()));
		}
	}

	private static void reportProxyException(ProxyConnectionFailureExceptionBase exception,
			INotificationService notificationService, ENotificationCause cause, ENotificationSeverity severity) {
		// Every branch below uses this URI, so the exception must provide a proxy URL.
		URI proxyUrl = exception.getProxyUrl();
		String notificationMessage;
		if (exception instanceof ProxyHostUnreachableException) {
			// Only the host is shown, since a host that cannot be reached makes the port
			// irrelevant.
			notificationMessage = "Proxy unreachable: " + proxyUrl.getHost();
		} else if (exception instanceof ProxyPortUnreachableException) {
			// The authority part includes the port, which is the detail that failed in this case.
			notificationMessage = "Proxy port unreachable: " + proxyUrl.getAuthority();
		} else if (exception instanceof ProxyAuthenticationFailureException) {
			notificationMessage = "Failed to authenticate with configured proxy " + proxyUrl;
		} else {
			// Used for any other proxy failure subtype and shows the full proxy URI.
			notificationMessage = "Failed to connect to proxy " + proxyUrl;
		}
		notificationService.reportNotification(cause, severity, new ProxyConnectionFailureNotification(notificationMessage));
	}
}
