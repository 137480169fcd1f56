/*
 * Stand-in for the IntelliJ Platform class com.intellij.ui.components.JBTextField, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.ui.components;

import javax.swing.JTextField;

/** A text field. */
public class JBTextField extends JTextField {

	private static final long serialVersionUID = 1L;
}
