/*
 * Stand-in for the IntelliJ Platform class com.intellij.ui.content.Content, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.ui.content;

import com.intellij.openapi.Disposable;

import java.util.Objects;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A tab of a tool window. */
public class Content implements Disposable {

	private final JComponent component;
	private final @Nullable String displayName;
	private @Nullable String helpId;

	/** Creates a tab. */
	public Content(@NotNull JComponent component, @Nullable String displayName) {
		this.component = Objects.requireNonNull(component);
		this.displayName = displayName;
	}

	/** The component. */
	public @NotNull JComponent getComponent() {
		return component;
	}

	/** The title. */
	public @Nullable String getDisplayName() {
		return displayName;
	}

	/** The help id. */
	public @Nullable String getHelpId() {
		return helpId;
	}

	/** Sets the help id. */
	public void setHelpId(@Nullable String helpId) {
		this.helpId = helpId;
	}

	@Override
	public void dispose() {
	}
}
