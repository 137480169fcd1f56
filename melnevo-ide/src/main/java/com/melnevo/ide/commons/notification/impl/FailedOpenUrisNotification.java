/*
 * Holds the URIs that failed to open in a browser, formatted for display by
 * getFailedUrisFormatted. Its implies treats a notification as covering any other whose URIs it
 * already contains.
 */
package com.melnevo.ide.commons.notification.impl;

import com.melnevo.ide.commons.lang.IdeToStringHelpers;
import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.INotification;
import com.melnevo.ide.commons.notification.services.ENotificationVisibility;

import java.net.URI;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Shows a message if one or multiple URIs could not be opened by the browser.
 */
public final class FailedOpenUrisNotification implements INotification<FailedOpenUrisNotification> {

	private final Collection<URI> failedUris;

	/**
	 * The collection reference is stored as passed, so later changes by the caller show through
	 * the getter, equals and hashCode.
	 */
	public FailedOpenUrisNotification(Collection<URI> failedUris) {
		this.failedUris = Objects.requireNonNull(failedUris);
	}

	public Collection<URI> getFailedUris() {
		return failedUris;
	}

	public String getFailedUrisFormatted() {
		// Each URI is wrapped in angle brackets and the results are joined with ", ": URIs a and b
		// give "<a>, <b>", and an empty collection gives an empty string.
		return getFailedUris().stream().map(uri -> MessageFormat.format("<{0}>", uri)).collect(Collectors.joining(", "));
	}

	@Override
	public boolean implies(FailedOpenUrisNotification that) {
		// Subset test: {a, b} implies {a}, but {a} does not imply {a, b}; a notification with no
		// URIs is implied by any other.
		return this.failedUris.containsAll(that.failedUris);
	}

	@Override
	public void accept(INotificationVisitor visitor, ENotificationSeverity severity, ENotificationVisibility visibility) {
		visitor.reportFailedOpenUris(visibility, severity, this);
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof FailedOpenUrisNotification)) {
			return false;
		}
		FailedOpenUrisNotification that = (FailedOpenUrisNotification) other;
		return Objects.equals(this.failedUris, that.failedUris);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(failedUris);
	}

	@Override
	public String toString() {
		return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
