/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.actionSystem.ToggleAction, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.actionSystem;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** An action with an on/off state. */
public abstract class ToggleAction extends AnAction {

	/** Creates a toggle whose text comes from its registration. */
	public ToggleAction() {
	}

	/** Creates a toggle with text. */
	public ToggleAction(@Nullable String text) {
		super(text);
	}

	/** Creates a toggle with text, description and icon. */
	public ToggleAction(@Nullable String text, @Nullable String description, @Nullable Icon icon) {
		super(text, description, icon);
	}

	/** Whether on. */
	public abstract boolean isSelected(@NotNull AnActionEvent e);

	/** Sets on or off. */
	public abstract void setSelected(@NotNull AnActionEvent e, boolean state);

	/** Flips the state. */
	@Override
	public void actionPerformed(@NotNull AnActionEvent e) {
		boolean state = !isSelected(e);
		setSelected(e, state);
		Toggleable.setSelected(e.getPresentation(), state);
	}

	/** Shows the current state. */
	@Override
	public void update(@NotNull AnActionEvent e) {
		Toggleable.setSelected(e.getPresentation(), isSelected(e));
	}
}
