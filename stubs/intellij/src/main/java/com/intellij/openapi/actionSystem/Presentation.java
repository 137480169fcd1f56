/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.actionSystem.Presentation, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.util.Key;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Text, description, icon and state of an action as shown. */
public final class Presentation {

	private @Nullable String text;
	private @Nullable String description;
	private @Nullable Icon icon;
	private boolean enabled = true;
	private boolean visible = true;
	private final Map<Key<?>, Object> clientProperties = new HashMap<>();

	/** Creates an enabled, visible presentation without text. */
	public Presentation() {
	}

	/** The text. */
	public @Nullable String getText() {
		return text;
	}

	/** Sets the text. */
	public void setText(@Nullable String text) {
		this.text = text;
	}

	/** Sets the text; the mnemonic flag is ignored here. */
	public void setText(@Nullable String text, boolean mayContainMnemonic) {
		this.text = text;
	}

	/** The description. */
	public @Nullable String getDescription() {
		return description;
	}

	/** Sets the description. */
	public void setDescription(@Nullable String description) {
		this.description = description;
	}

	/** The icon. */
	public @Nullable Icon getIcon() {
		return icon;
	}

	/** Sets the icon. */
	public void setIcon(@Nullable Icon icon) {
		this.icon = icon;
	}

	/** Whether enabled. */
	public boolean isEnabled() {
		return enabled;
	}

	/** Sets enabled. */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/** Whether visible. */
	public boolean isVisible() {
		return visible;
	}

	/** Sets visible. */
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/** Sets enabled and visible together. */
	public void setEnabledAndVisible(boolean enabledAndVisible) {
		this.enabled = enabledAndVisible;
		this.visible = enabledAndVisible;
	}

	/** Reads a client property. */
	@SuppressWarnings("unchecked")
	public <T> @Nullable T getClientProperty(@NotNull Key<T> key) {
		return (T) clientProperties.get(Objects.requireNonNull(key));
	}

	/** Writes a client property; null removes it. */
	public <T> void putClientProperty(@NotNull Key<T> key, @Nullable T value) {
		if (value == null) {
			clientProperties.remove(key);
		} else {
			clientProperties.put(Objects.requireNonNull(key), value);
		}
	}

	/** Copies text, description, icon and state. */
	public void copyFrom(@NotNull Presentation other) {
		text = other.text;
		description = other.description;
		icon = other.icon;
		enabled = other.enabled;
		visible = other.visible;
	}
}
