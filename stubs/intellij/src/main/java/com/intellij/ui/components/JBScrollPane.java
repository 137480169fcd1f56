/*
 * Stand-in for the IntelliJ Platform class com.intellij.ui.components.JBScrollPane, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.ui.components;

import java.awt.Component;

import javax.swing.JScrollPane;

/** A scroll pane. */
public class JBScrollPane extends JScrollPane {

	private static final long serialVersionUID = 1L;

	/** Scrolls the view. */
	public JBScrollPane(Component view) {
		super(view);
	}
}
