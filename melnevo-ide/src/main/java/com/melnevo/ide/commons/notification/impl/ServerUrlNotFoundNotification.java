package com.melnevo.ide.commons.notification.impl;

import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.INotification;
import com.melnevo.ide.commons.notification.services.ENotificationVisibility;
import com.melnevo.ide.commons.util.lang.IdeToStringHelpers;

import java.net.URI;
import java.util.Objects;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;

/** Notification issued when a server URL could not be found. */
public final class ServerUrlNotFoundNotification implements INotification<ServerUrlNotFoundNotification> {

	/** The server URL which was not found. */
	private final URI serverUrl;

	/** Another server URL for which credentials are known, hinting at a configuration mismatch; may be null. */
	private final @Nullable URI alternativeServerUrl;

	/** Constructor. */
	public ServerUrlNotFoundNotification(URI serverUrl) {
		this(serverUrl, null);
	}

	/**
	 * Constructor.
	 *
	 * @param alternativeServerUrl another server URL for which credentials are known, if any.
	 */
	public ServerUrlNotFoundNotification(URI serverUrl, @Nullable URI alternativeServerUrl) {
		// Rejects null, so every instance carries a URL for equals, hashCode and the visitor.
		this.serverUrl = Objects.requireNonNull(serverUrl);
		this.alternativeServerUrl = alternativeServerUrl;
	}

	public URI getServerUrl() {
		return serverUrl;
	}

	/** Returns another server URL for which credentials are known, if any. */
	public Optional<URI> getAlternativeServerUrl() {
		return Optional.ofNullable(alternativeServerUrl);
	}

	@Override
	public void accept(INotificationVisitor visitor, ENotificationSeverity severity,
					   ENotificationVisibility visibility) {
		// accept receives severity before visibility, but the visitor takes them the other way
		// round.
		visitor.reportServerUrlNotFound(visibility, severity, this);
	}

	@Override
	public boolean equals(Object other) {
		// The class is final, so instanceof keeps equals symmetric.
		if (other instanceof ServerUrlNotFoundNotification) {
			ServerUrlNotFoundNotification that = (ServerUrlNotFoundNotification) other;
			return Objects.equals(this.serverUrl, that.serverUrl)
					&& Objects.equals(this.alternativeServerUrl, that.alternativeServerUrl);
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return Objects.hash(serverUrl, alternativeServerUrl);
	}

	@Override
	public String toString() {
		return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
	}

}
