package com.melnevo.ide.intellij.actions;

import com.melnevo.ide.intellij.util.ui.MessageBundles;

import java.util.Objects;

import javax.swing.Icon;

/**
 * How the {@link StatusAction} shows one server state (icon, description) and what a click on it
 * does. The texts are read from the message bundle of the subclass's package with the subclass as
 * caller, so the keys follow the naming of its top-level class.
 */
public abstract class StatusHandlingStrategyBase {

	private final Icon icon;
	private final String descriptionKey;
	private final String messageKey;

	/** Creates a strategy with the given icon and the message bundle keys of its texts. */
	protected StatusHandlingStrategyBase(Icon icon, String descriptionKey, String messageKey) {
		this.icon = Objects.requireNonNull(icon);
		this.descriptionKey = Objects.requireNonNull(descriptionKey);
		this.messageKey = Objects.requireNonNull(messageKey);
	}

	/** Returns the icon that shows the state. */
	public Icon getIcon() {
		return icon;
	}

	/** Returns the description that the action shows for the state. */
	public String getDescription() {
		return MessageBundles.getMessage(getClass(), descriptionKey);
	}

	/** Returns the message that tells the user about the state. */
	public String getMessage() {
		return MessageBundles.getMessage(getClass(), messageKey);
	}

	/** Responds to a click on the action while the server is in this state. */
	public abstract void handleStatus();
}
