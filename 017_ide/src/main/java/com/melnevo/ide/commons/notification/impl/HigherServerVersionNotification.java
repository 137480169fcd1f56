/*
 * Holds a server URL together with the server's version and the plugin's version for a version
 * notification. Nothing here compares the two versions, so the caller decides when to create one.
 * Deduplication through implies looks only at the URL, while equality and hashing cover all three
 * fields. accept hands the instance to the visitor's matching report method.
 */
package com.melnevo.ide.commons.notification.impl;

import com.melnevo.ide.commons.lang.IdeToStringHelpers;
import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.INotification;
import com.melnevo.ide.commons.notification.services.ENotificationVisibility;
import com.melnevo.ide.commons.client.MelnevoVersion;

import java.net.URI;
import java.util.Objects;

/**
 * Shows a notification if the server's version is higher than the plugin's version.
 */
public final class HigherServerVersionNotification implements INotification<HigherServerVersionNotification> {

	private final URI serverUrl;
	private final MelnevoVersion serverVersion;
	private final MelnevoVersion pluginVersion;

	/**
	 * All three arguments are mandatory; a null fails here with a NullPointerException instead of
	 * later inside a visitor.
	 */
	public HigherServerVersionNotification(URI serverUrl, MelnevoVersion serverVersion,
			MelnevoVersion pluginVersion) {
		this.serverUrl = Objects.requireNonNull(serverUrl);
		this.serverVersion = Objects.requireNonNull(serverVersion);
		this.pluginVersion = Objects.requireNonNull(pluginVersion);
	}

	public URI getServerUrl() {
		return serverUrl;
	}

	public MelnevoVersion getServerVersion() {
		return serverVersion;
	}

	public MelnevoVersion getPluginVersion() {
		return pluginVersion;
	}

	@Override
	public boolean implies(HigherServerVersionNotification that) {
		// Only the URL matters, so a notification for server 9.1 and plugin 8.0 implies one for
		// the same URL with server 9.2 and plugin 8.0, even though the two are not equal.
		return Objects.equals(this.serverUrl, that.serverUrl);
	}

	@Override
	public void accept(INotificationVisitor visitor, ENotificationSeverity severity, ENotificationVisibility visibility) {
		// The visitor takes visibility before severity, the reverse of the order accept receives
		// them in.
		visitor.reportHigherServerVersion(visibility, severity, this);
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof HigherServerVersionNotification)) {
			return false;
		}
		HigherServerVersionNotification that = (HigherServerVersionNotification) other;
		return Objects.equals(this.serverUrl, that.serverUrl)
				&& Objects.equals(this.serverVersion, that.serverVersion)
				&& Objects.equals(this.pluginVersion, that.pluginVersion);
	}

	@Override
	public int hashCode() {
		return Objects.hash(serverUrl, serverVersion, pluginVersion);
	}

	@Override
	public String toString() {
		return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
