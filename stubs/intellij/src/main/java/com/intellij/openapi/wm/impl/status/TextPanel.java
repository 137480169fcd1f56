/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.wm.impl.status.TextPanel, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.wm.impl.status;

import javax.swing.JLabel;

/** A text label of the status bar. */
public class TextPanel extends JLabel {

	private static final long serialVersionUID = 1L;

	/** A label with an icon and a popup arrow. */
	public static class WithIconAndArrows extends TextPanel {

		private static final long serialVersionUID = 1L;
	}
}
