/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.editor.markup.LineMarkerRenderer, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.editor.markup;

import com.intellij.openapi.editor.Editor;

import java.awt.Graphics;
import java.awt.Rectangle;

/** Paints a marker in the gutter for a highlighter. */
public interface LineMarkerRenderer {

	/** Paints in the rectangle. */
	void paint(Editor editor, Graphics g, Rectangle r);
}
