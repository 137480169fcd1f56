package com.melnevo.ide.commons.notification.impl;

import com.melnevo.ide.commons.lang.ToStringHelpers;
import com.melnevo.ide.commons.notification.INotification;

import java.net.URI;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Notification for a list of URIs that failed to open e.g. in the default browser.
 */
public final class FailedOpenUrisNotification implements INotification<FailedOpenUrisNotification> {

	private final Collection<URI> failedUris;

	/**
	 * Should not be used directly, but only via the methods on {@link Notifications}.
	 */
	public FailedOpenUrisNotification(Collection<URI> failedUris) {
		this.failedUris = Objects.requireNonNull(failedUris);
	}

	@Override
	public boolean isSubsumedBy(FailedOpenUrisNotification that) {
		// This is a subset test. {u1} is subsumed by {u1, u2}, but not the other way round. An
		// empty collection is subsumed by any other.
		return that.getFailedUris().containsAll(failedUris);
	}

	@Override
	public void accept(INotificationVisitor visitor) {
		visitor.reportFailedOpenUris(this);
	}

	public Collection<URI> getFailedUris() {
		return failedUris;
	}

	public String getFailedUrisFormatted() {
		// Two URIs u1 and u2 format as "<u1>, <u2>". An empty collection gives an empty string.
		return getFailedUris().stream()
				.map(uri -> MessageFormat.format("<{0}>", uri))
				.collect(Collectors.joining(", "));
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
