/*
 * Stand-in for the IntelliJ Platform class com.intellij.ui.components.JBPasswordField, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.ui.components;

import javax.swing.JPasswordField;

/** A password field. */
public class JBPasswordField extends JPasswordField {

	private static final long serialVersionUID = 1L;
}
