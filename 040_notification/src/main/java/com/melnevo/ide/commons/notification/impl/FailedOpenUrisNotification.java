/*
 * Notification holding the URIs that could not be opened. One notification is subsumed by another
 * whose collection contains every URI of this one, so a smaller failure set is covered by a larger
 * one. getFailedUrisFormatted renders the URIs for display.
 */
package com.melnevo.ide.commons.notification.impl;

import com.melnevo.commons.lang.ToStringHelpers;
import com.melnevo.ide.commons.notification.INotification;

import java.net.URI;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Objects;
import java.util.stream.Collectors;

/** Error notification for when a set of URIs could not be opened. */
public final class FailedOpenUrisNotification implements INotification<FailedOpenUrisNotification> {

	private final Collection<URI> failedUris;

	public FailedOpenUrisNotification(Collection<URI> failedUris) {
		// The caller's collection is stored by reference and not copied, so later changes to it
		// show through getFailedUris and the subsumption check.
		this.failedUris = Objects.requireNonNull(failedUris);
	}

	@Override
	public boolean isSubsumedBy(FailedOpenUrisNotification that) {
		// Containment runs one way: {a} is covered by {a, b}, but {a, b} is not covered by {a}. An
		// empty collection is covered by any other notification.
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
		return getFailedUris().stream()
				.map(uri -> MessageFormat.format("<{0}>", uri))
				.collect(Collectors.joining(", "));
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}

}
