/*
 * Notification that a TOML configuration file is invalid. It pairs a non-null file reference with
 * a non-null message. One notification is subsumed by another only when both the file and the
 * message are equal, and accept forwards it to the visitor's reportTomlConfigInvalid.
 */
package com.melnevo.ide.commons.notification.impl;

import com.melnevo.commons.lang.ToStringHelpers;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.notification.INotification;

import java.util.Objects;

/** Warns the user that the given TOML configuration file is invalid. */
public final class TomlConfigInvalidNotification implements INotification<TomlConfigInvalidNotification> {

	private final ResourceReference tomlFileReference;
	private final String message;

	public TomlConfigInvalidNotification(ResourceReference tomlFileReference, String message) {
		this.tomlFileReference = Objects.requireNonNull(tomlFileReference);
		this.message = Objects.requireNonNull(message);
	}

	@Override
	public boolean isSubsumedBy(TomlConfigInvalidNotification that) {
		// The message is part of the comparison. If the same file fails again with a different
		// error text, the new notification is not covered by the earlier one.
		return Objects.equals(this.tomlFileReference, that.getTomlFileReference())
				&& Objects.equals(this.message, that.getMessage());
	}

	@Override
	public void accept(INotificationVisitor visitor) {
		visitor.reportTomlConfigInvalid(this);
	}

	public ResourceReference getTomlFileReference() {
		return tomlFileReference;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}

}
