/*
 * Stand-in for the IntelliJ Platform class com.intellij.uiDesigner.core.Spacer, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.uiDesigner.core;

import java.awt.Dimension;

import javax.swing.JComponent;

/** An empty component that takes up space in a grid. */
public class Spacer extends JComponent {

	private static final long serialVersionUID = 1L;

	@Override
	public Dimension getMinimumSize() {
		return new Dimension(0, 0);
	}

	@Override
	public Dimension getPreferredSize() {
		return getMinimumSize();
	}
}
