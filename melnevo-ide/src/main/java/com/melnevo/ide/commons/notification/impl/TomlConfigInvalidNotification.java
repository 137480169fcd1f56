package com.melnevo.ide.commons.notification.impl;

import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.INotification;
import com.melnevo.ide.commons.notification.services.ENotificationVisibility;
import com.melnevo.ide.commons.util.lang.IdeToStringHelpers;

import java.util.Objects;

/**
 * Notification when a Toml config could not be parsed.
 */
public final class TomlConfigInvalidNotification implements INotification<TomlConfigInvalidNotification> {
	private final ResourceReference tomlFileReference;
	/**
	 * Equality includes the message. Different problems reported for the same file stay separate
	 * notifications, while the same message for the same file yields an equal one.
	 */
	private final String message;

	/**
	 * Constructor of the {@link TomlConfigInvalidNotification}.
	 *
	 * @param tomlFileReference reference to the config file in which the problem occurred.
	 * @param message           a human-readable message describing the toml problem.
	 */
	public TomlConfigInvalidNotification(ResourceReference tomlFileReference, String message) {
		// Both arguments are required. A null reference or a null message throws
		// NullPointerException here.
		this.tomlFileReference = Objects.requireNonNull(tomlFileReference);
		this.message = Objects.requireNonNull(message);
	}

	/**
	 * @return the reference the toml file that could not be parsed
	 */
	public ResourceReference getTomlFileReference() {
		return tomlFileReference;
	}

	/**
	 * @return the error message
	 */
	public String getMessage() {
		return message;
	}

	@Override
	public void accept(INotificationVisitor visitor, ENotificationSeverity severity,
					   ENotificationVisibility visibility) {
		visitor.reportTomlConfigInvalid(visibility, severity, this);
	}

	@Override
	public boolean equals(Object other) {
		if (other instanceof TomlConfigInvalidNotification) {
			TomlConfigInvalidNotification that = (TomlConfigInvalidNotification) other;
			return Objects.equals(this.tomlFileReference, that.tomlFileReference) && Objects.equals(this.message,
					that.message);
		} else {
			return false;
		}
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
