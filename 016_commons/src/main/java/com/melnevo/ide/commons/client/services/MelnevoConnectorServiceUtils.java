/*
 * Turns a network exception into one user notification, choosing the notification by the
 * exception's runtime type. Proxy failures go to a private helper that builds a short message for
 * each proxy subtype. Unsupported-API errors carry the server URL, the minimum required server
 * version and the message. Every other case becomes a generic connection-failure notification. The
 * caller's cause and severity pass through unchanged in all branches.
 */
package com.melnevo.ide.commons.client.services;

import com.melnevo.ide.commons.client.exceptions.ApiNotSupportedException;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.client.exceptions.ProxyAuthenticationFailureException;
import com.melnevo.ide.commons.client.exceptions.ProxyConnectionFailureExceptionBase;
import com.melnevo.ide.commons.client.exceptions.ProxyHostUnreachableException;
import com.melnevo.ide.commons.client.exceptions.ProxyPortUnreachableException;
import com.melnevo.ide.commons.notification.ENotificationCause;
import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.impl.ApiNotSupportedNotification;
import com.melnevo.ide.commons.notification.impl.ConnectionFailureNotification;
import com.melnevo.ide.commons.notification.impl.ProxyConnectionFailureNotification;
import com.melnevo.ide.commons.notification.services.INotificationService;

import java.net.URI;

/** Helpers to report {@link NetworkExceptionBase network issues}. */
public class MelnevoConnectorServiceUtils {

	/** Resolves the given network exception to a proper notification. */
	public static void reportNetworkException(
			NetworkExceptionBase e,
			INotificationService notificationService,
			ENotificationCause cause,
			ENotificationSeverity severity) {
		// Proxy failures are tested first, so an exception matching both instanceof checks would
		// be reported as a proxy problem.
		if (e instanceof ProxyConnectionFailureExceptionBase) {
			reportProxyException(
					(ProxyConnectionFailureExceptionBase) e,
					notificationService,
					cause,
					severity
			);

		} else if (e instanceof ApiNotSupportedException) {
			ApiNotSupportedException exception = (ApiNotSupportedException) e;
			notificationService.reportNotification(
					cause,
					severity,
					new ApiNotSupportedNotification(
							exception.getServerUrl(),
							exception.getMinimumRequiredServerVersion(),
							exception.getMessage()
					)
			);

		} else {
			// Fallback for any other NetworkExceptionBase subtype. It reports the server URL
			// together with the server state carried by the exception.
			notificationService.reportNotification(
					cause,
					severity,
					new ConnectionFailureNotification(
							e.getServerUrl(),
							e.getServerState()
					)
			);
		}
	}

	/** Reports the given proxy exception to the user. */
	private static void reportProxyException(
			ProxyConnectionFailureExceptionBase exception,
			INotificationService notificationService,
			ENotificationCause cause,
			ENotificationSeverity severity) {
		// The message detail depends on the subtype. An unreachable host shows only the host, an
		// unreachable port shows the authority (host:port), and the remaining cases show the whole
		// proxy URI.
		URI proxyUrl = exception.getProxyUrl();
		String notificationMessage;
		if (exception instanceof ProxyHostUnreachableException) {
			notificationMessage = "Proxy unreachable: " + proxyUrl.getHost();
		} else if (exception instanceof ProxyPortUnreachableException) {
			notificationMessage = "Proxy port unreachable: " + proxyUrl.getAuthority();
		} else if (exception instanceof ProxyAuthenticationFailureException) {
			notificationMessage = "Failed to authenticate with configured proxy " + proxyUrl;
		} else {
			// Covers any other ProxyConnectionFailureExceptionBase subtype that the three checks
			// above do not match.
			notificationMessage = "Failed to connect to proxy " + proxyUrl;
		}

		notificationService.reportNotification(
				cause,
				severity,
				new ProxyConnectionFailureNotification(notificationMessage)
		);
	}

}
