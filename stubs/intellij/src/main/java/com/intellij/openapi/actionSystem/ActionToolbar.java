/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.actionSystem.ActionToolbar, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.actionSystem;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

/** A toolbar showing a group of actions. */
public interface ActionToolbar {

	/** The Swing component. */
	@NotNull
	JComponent getComponent();

	/** The component whose data context the actions see. */
	void setTargetComponent(JComponent component);
}
