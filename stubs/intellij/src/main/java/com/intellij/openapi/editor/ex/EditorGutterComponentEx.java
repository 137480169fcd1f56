/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.editor.ex.EditorGutterComponentEx, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.editor.ex;

import javax.swing.JComponent;

/** The gutter of an editor. */
public abstract class EditorGutterComponentEx extends JComponent {

	private static final long serialVersionUID = 1L;

	/** Where the area for free painters starts. */
	public abstract int getLineMarkerFreePaintersAreaOffset();
}
