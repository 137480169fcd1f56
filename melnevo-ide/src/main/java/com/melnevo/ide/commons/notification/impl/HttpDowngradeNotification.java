package com.melnevo.ide.commons.notification.impl;

import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.INotification;
import com.melnevo.ide.commons.notification.services.ENotificationVisibility;
import com.melnevo.ide.commons.util.lang.IdeToStringHelpers;

import java.net.URI;
import java.util.Objects;

/**
 * Shows a message that a connection to a Melnevo server was refused, because a redirect would have sent the
 * credentials over an unencrypted connection.
 */
public final class HttpDowngradeNotification implements INotification<HttpDowngradeNotification> {

	private final URI secureServerUrl;

	private final URI insecureServerUrl;

	/**
	 * Creates the notification.
	 *
	 * @param secureServerUrl   the (HTTPS) URL of the Melnevo server that was requested.
	 * @param insecureServerUrl the (HTTP) URL the request was redirected to.
	 */
	public HttpDowngradeNotification(URI secureServerUrl, URI insecureServerUrl) {
		this.secureServerUrl = Objects.requireNonNull(secureServerUrl);
		this.insecureServerUrl = Objects.requireNonNull(insecureServerUrl);
	}

	/** Returns the (HTTPS) URL of the Melnevo server that was requested. */
	public URI getSecureServerUrl() {
		return secureServerUrl;
	}

	/** Returns the (HTTP) URL the request was redirected to. */
	public URI getInsecureServerUrl() {
		return insecureServerUrl;
	}

	@Override
	public void accept(INotificationVisitor visitor, ENotificationSeverity severity,
			ENotificationVisibility visibility) {
		visitor.reportHttpDowngrade(visibility, severity, this);
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof HttpDowngradeNotification)) {
			return false;
		}
		HttpDowngradeNotification that = (HttpDowngradeNotification) other;
		return Objects.equals(this.secureServerUrl, that.secureServerUrl)
				&& Objects.equals(this.insecureServerUrl, that.insecureServerUrl);
	}

	@Override
	public int hashCode() {
		return Objects.hash(secureServerUrl, insecureServerUrl);
	}

	@Override
	public String toString() {
		return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
