/*
 * Stand-in for the IntelliJ Platform class com.intellij.ui.components.JBLabel, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.ui.components;

import com.intellij.util.ui.UIUtil;

import java.awt.Font;

import javax.swing.JLabel;

import org.jetbrains.annotations.NotNull;

/** A label with component styles. */
public class JBLabel extends JLabel {

	private static final long serialVersionUID = 1L;

	/** Creates an empty label. */
	public JBLabel() {
	}

	/** Creates a label with text. */
	public JBLabel(String text) {
		super(text);
	}

	/** Sets the size style. */
	public void setComponentStyle(@NotNull UIUtil.ComponentStyle componentStyle) {
		Font font = getFont();
		if (font != null) {
			float size = switch (componentStyle) {
				case MINI -> font.getSize2D() - 3;
				case SMALL -> font.getSize2D() - 2;
				case REGULAR, LARGE -> font.getSize2D();
			};
			setFont(font.deriveFont(size));
		}
	}
}
