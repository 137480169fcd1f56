/*
 * Immutable notification that a TOML configuration file is invalid, pairing a reference to the
 * file with a message text. Both are required at construction. accept forwards it to the visitor's
 * TOML-invalid report with the given visibility and severity. Equality needs both the same file
 * reference and the same message.
 */
package com.melnevo.ide.commons.notification.impl;

import com.melnevo.ide.commons.lang.IdeToStringHelpers;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.INotification;
import com.melnevo.ide.commons.notification.services.ENotificationVisibility;

import java.util.Objects;

public final class TomlConfigInvalidNotification implements INotification<TomlConfigInvalidNotification> {

	private final ResourceReference tomlFileReference;
	private final String message;

	public TomlConfigInvalidNotification(ResourceReference tomlFileReference, String message) {
		this.tomlFileReference = Objects.requireNonNull(tomlFileReference);
		this.message = Objects.requireNonNull(message);
	}

	public ResourceReference getTomlFileReference() {
		return tomlFileReference;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public void accept(INotificationVisitor visitor, ENotificationSeverity severity,
			ENotificationVisibility visibility) {
		// Visibility goes first in the visitor call.
		visitor.reportTomlConfigInvalid(visibility, severity, this);
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof TomlConfigInvalidNotification)) {
			return false;
		}
		TomlConfigInvalidNotification that = (TomlConfigInvalidNotification) other;
		// Two notifications for the same file with different message texts are unequal and hash
		// differently, so each stays a separate notification.
		return Objects.equals(tomlFileReference, that.tomlFileReference)
				&& Objects.equals(message, that.message);
	}

	@Override
	public int hashCode() {
		return Objects.hash(tomlFileReference, message);
	}

	@Override
	public String toString() {
		return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
