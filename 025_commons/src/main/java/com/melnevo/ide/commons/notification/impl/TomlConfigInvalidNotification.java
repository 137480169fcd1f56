/*
 * Records which TOML configuration file is invalid and the message explaining why. Another
 * instance subsumes this one when both the file reference and the message are equal. accept hands
 * the instance to the visitor's reportTomlConfigInvalid method.
 */
package com.melnevo.ide.commons.notification.impl;

import com.melnevo.ide.commons.lang.ToStringHelpers;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.notification.INotification;

import java.util.Objects;

/** Notifies the user that their melnevo.toml config is invalid. */
public final class TomlConfigInvalidNotification implements INotification<TomlConfigInvalidNotification> {

	private final ResourceReference tomlFileReference;
	private final String message;

	/** Constructor. */
	public TomlConfigInvalidNotification(ResourceReference tomlFileReference, String message) {
		// Both values are required, so Notifications.mappingProblem must supply a mapping root and
		// a non-null context 0 for the TOML case.
		this.tomlFileReference = Objects.requireNonNull(tomlFileReference);
		this.message = Objects.requireNonNull(message);
	}

	@Override
	public boolean isSubsumedBy(TomlConfigInvalidNotification other) {
		return Objects.equals(this.tomlFileReference, other.getTomlFileReference())
				&& Objects.equals(this.message, other.getMessage());
	}

	@Override
	public void accept(INotificationVisitor visitor) {
		visitor.reportTomlConfigInvalid(this);
	}

	/** Returns the reference to the melnevo.toml file. */
	public ResourceReference getTomlFileReference() {
		return tomlFileReference;
	}

	/** Returns the message. */
	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}

}
