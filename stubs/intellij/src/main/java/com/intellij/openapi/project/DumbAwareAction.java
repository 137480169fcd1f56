/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.project.DumbAwareAction, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.project;

import com.intellij.openapi.actionSystem.AnAction;

import javax.swing.Icon;

import org.jetbrains.annotations.Nullable;

/** An action that may run while indices are built. */
public abstract class DumbAwareAction extends AnAction implements DumbAware {

	/** Creates an action without text. */
	protected DumbAwareAction() {
	}

	/** Creates an action with text. */
	protected DumbAwareAction(@Nullable String text) {
		super(text);
	}

	/** Creates an action with text, description and icon. */
	protected DumbAwareAction(@Nullable String text, @Nullable String description, @Nullable Icon icon) {
		super(text, description, icon);
	}
}
