/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.actionSystem.ActionPopupMenu, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.actionSystem;

import javax.swing.JPopupMenu;

import org.jetbrains.annotations.NotNull;

/** A popup menu showing a group of actions. */
public interface ActionPopupMenu {

	/** The Swing popup menu. */
	@NotNull
	JPopupMenu getComponent();
}
