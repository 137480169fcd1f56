/*
 * Stand-in for the IntelliJ Platform class com.intellij.util.ui.SwingHelper, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.util.ui;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JEditorPane;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Swing helpers. */
public class SwingHelper {

	/** A read-only HTML viewer. */
	public static @NotNull JEditorPane createHtmlViewer(boolean lineWrap, @Nullable Font font,
			@Nullable Color background, @Nullable Color foreground) {
		JEditorPane pane = new JEditorPane();
		pane.setContentType("text/html");
		pane.setEditable(false);
		if (font != null) {
			pane.setFont(font);
		}
		if (background != null) {
			pane.setBackground(background);
		}
		if (foreground != null) {
			pane.setForeground(foreground);
		}
		pane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
		return pane;
	}
}
